/*
 * Immutable holder of a single client authentication payload, created only through the
 * clientAuthentication factory and read through the generated getPayload.
 */
package com.taldezo.iam.oauth2.api.domain.model.clientauthentication;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Value;

@Value
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class OAuth2ClientAuthentication {

	OAuth2ClientAuthenticationPayload payload;

	public static OAuth2ClientAuthentication clientAuthentication(OAuth2ClientAuthenticationPayload payload) {
		return new OAuth2ClientAuthentication(payload);
	}

}
