package com.taldezo.iam.oauth2.domain.model.logoutaction;

import com.taldezo.iam.oauth2.api.domain.model.AuthorizationServerId;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId;

import java.net.URI;
import java.util.concurrent.Callable;

/**
 * Interface for logging out a {@link com.taldezo.iam.oauth2.domain.model.OAuth2Session} at a relying party by sending a back-channel {@link
 * com.taldezo.iam.oauth2.domain.model.token.OidcBackchannelLogoutToken}.
 */
public interface BackchannelLogout extends Callable<String> {

	/**
	 * Get the Identity Provider as issuer of the back-channel logout token.
	 *
	 * @return the {@link AuthorizationServerId}
	 */
	AuthorizationServerId getOpenIdProvider();

	/**
	 * Get the relying party as audience of the back-channel logout token.
	 *
	 * @return the {@link OAuth2ClientId}
	 */
	OAuth2ClientId getRelyingParty();

	/**
	 * Get the URI to which the back-channel logout request is sent with the back-channel logout token.
	 *
	 * @return the back-channel logout URI
	 */
	URI getBackchannelLogoutUri();
}
