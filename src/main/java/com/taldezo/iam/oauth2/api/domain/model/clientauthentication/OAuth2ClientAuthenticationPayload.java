/*
 * An optional client id paired with the verification method to check.
 */
package com.taldezo.iam.oauth2.api.domain.model.clientauthentication;

import java.util.Optional;

public interface OAuth2ClientAuthenticationPayload {

	Optional<OAuth2AuthClientId> clientId();

	OAuth2ClientAuthenticationVerificationMethod method();

}
