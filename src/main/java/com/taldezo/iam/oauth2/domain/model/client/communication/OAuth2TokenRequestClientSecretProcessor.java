package com.taldezo.iam.oauth2.domain.model.client.communication;

import com.taldezo.iam.core.domain.model.http.HttpRequestHeader;
import com.taldezo.iam.core.domain.model.http.HttpRequestParameter;
import com.taldezo.iam.oauth2.api.domain.model.clientauthentication.ClientAuthenticationMethod;
import com.taldezo.iam.oauth2.domain.model.client.OAuth2ClientSideCredentials;

import java.net.URI;
import java.util.List;

/**
 * Implementations add the client credentials by adding to the given lists, which are then used to
 * build the token request.
 */
public interface OAuth2TokenRequestClientSecretProcessor {

	/**
	 * Method to execute at a request to an AS to include the client credentials into the request.
	 *
	 * @param tokenEndpoint the URI to request tokens from
	 * @param parameters the token parameters to add to
	 * @param headers the token headers to add to
	 * @param clientCredentials the client credentials to include into the token request
	 */
	void putClientSecretInRequestData(
		final URI tokenEndpoint,
		final List<HttpRequestParameter> parameters,
		final List<HttpRequestHeader> headers,
		final OAuth2ClientSideCredentials clientCredentials);

	/**
	 * Method to tell which type of client authentication will be performed by this authenticator.
	 *
	 * @return The method this authenticator will use
	 */
	default ClientAuthenticationMethod clientAuthenticationMethod() {
		// Implementations that do not override this report the custom identifier below. A new
		// instance is created on every call, so compare methods by identifier.
		return new ClientAuthenticationMethod() {
			@Override
			public String getIdentifier() {
				return "client_secret_custom";
			}
		};
	}

}
