package com.taldezo.iam.oauth2.domain.model.credential;

import java.util.Optional;

/**
 * Extract OAuth2 token binding credentials.
 */
public interface OAuth2TokenBindingCredentialExtractor
{
	/**
	 * An empty Optional means no binding credential is available.
	 */
	Optional<OAuth2TokenBindingCredential> extract();
}
