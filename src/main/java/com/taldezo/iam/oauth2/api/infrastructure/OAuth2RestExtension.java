/*
 * Marker subtype of ApplicationExtension that adds no methods of its own.
 */
package com.taldezo.iam.oauth2.api.infrastructure;

import com.taldezo.iam.common.api.infrastructure.ApplicationExtension;

public interface OAuth2RestExtension extends ApplicationExtension {
}
