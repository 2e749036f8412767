package com.taldezo.iam.oauth2.api.domain.model.clientauthentication;

/**
 * The verification method does not need to be the same as the authentication method sent in the request.
 */
public interface OAuth2ClientAuthenticationVerificationMethod {

	/**
	 * The receiver is the verification method; the argument is the one from the request.
	 */
	boolean matches(OAuth2ClientAuthenticationVerificationMethod methodFromRequest);

}
