/*
 * Base for client authentication methods that are compared by their identifier string.
 */
package com.taldezo.iam.oauth2.api.domain.model.clientauthentication;

public abstract class ClientAuthenticationMethod implements OAuth2ClientAuthenticationVerificationMethod {

	public abstract String getIdentifier();

	@Override
	public final boolean matches(OAuth2ClientAuthenticationVerificationMethod methodFromRequest) {
		// Matches only another ClientAuthenticationMethod whose identifier is equal; being final,
		// subclasses cannot change this rule.
		return methodFromRequest instanceof ClientAuthenticationMethod
				&& getIdentifier().equals(((ClientAuthenticationMethod) methodFromRequest).getIdentifier());
	}

}
