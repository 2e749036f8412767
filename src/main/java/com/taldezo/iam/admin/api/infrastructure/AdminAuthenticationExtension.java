package com.taldezo.iam.admin.api.infrastructure;

import com.taldezo.iam.common.api.infrastructure.ApplicationExtension;

/**
 * Marker Interface for resources that use the admin authentication
 */
public interface AdminAuthenticationExtension extends ApplicationExtension {
	// Marker Interface
}
