package com.taldezo.iam.oauth2.domain.model.logoutaction;

import com.taldezo.iam.oauth2.api.domain.model.AuthorizationServerId;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId;

import java.util.Optional;

/**
 * Provider of {@link BackchannelLogoutSettings} for {@link OidcBackchannelLogoutGenerator}.
 */
public interface BackchannelLogoutSettingsProvider {

	/**
	 * Get back-channel logout settings.
	 *
	 * @param authorizationServerId the {@link AuthorizationServerId} for which the back-channel logout settings must be resolved
	 * @param clientId              the {@link OAuth2ClientId} of the OIDC client for which the back-channel logout settings must be resolved
	 * @return The back-channel logout settings
	 */
	Optional<BackchannelLogoutSettings> getBackchannelLogoutSettings(AuthorizationServerId authorizationServerId, OAuth2ClientId clientId);
}
