package com.taldezo.iam.oauth2.domain.model.client;

import com.taldezo.iam.login.api.domain.model.oauth2.OAuth2Credential;
import com.taldezo.iam.oauth2.domain.model.token.IdToken;

/**
 * Extended interface of {@link OAuth2Credential} for credentials extended with {@link IdToken}
 */
public interface OpenIDConnectCredential extends OAuth2Credential {
	/**
	 * The ID token the provider returned alongside the access token.
	 */
	IdToken idToken();
}
