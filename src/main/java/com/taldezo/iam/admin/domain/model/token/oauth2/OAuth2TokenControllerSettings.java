/*
 * Immutable record pairing the configured authentication method id with whether OAuth 2.0 consent
 * is enabled.
 */
package com.taldezo.iam.admin.domain.model.token.oauth2;

import com.taldezo.iam.admin.api.domain.model.user.AuthenticationMethods;

public record OAuth2TokenControllerSettings(AuthenticationMethods.AuthenticationMethodId id, boolean hasConsentEnabled) {
}
