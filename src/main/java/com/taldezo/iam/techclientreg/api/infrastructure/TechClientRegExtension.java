/*
 * Marker extension point type for the technical client registration application.
 */
package com.taldezo.iam.techclientreg.api.infrastructure;

import com.taldezo.iam.common.api.infrastructure.ApplicationExtension;

public interface TechClientRegExtension extends ApplicationExtension {
}
