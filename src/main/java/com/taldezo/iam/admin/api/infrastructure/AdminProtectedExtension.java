package com.taldezo.iam.admin.api.infrastructure;

import com.taldezo.iam.common.api.infrastructure.ApplicationExtension;

/**
 * Marker Interface for resources that use the access protected by another mechanism,
 * such as basic auth or an api-key.
 */
public interface AdminProtectedExtension extends ApplicationExtension {
	// Marker Interface
}
