/*
 * Looks up the OAuth 2.0 access token for a token credential as an Optional that may be empty; the
 * one-shot authenticator treats empty as a wrong token and wraps PersisterException in
 * AuthenticatorException.
 */
package com.taldezo.iam.login.app.application.configuration.oauth;

import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.core.misc.authen.credential.TokenCredential;
import com.taldezo.iam.oauth2.domain.model.token.OAuth2AccessToken;

import java.util.Optional;

public interface OneShotAccessTokenProvider {
    Optional<OAuth2AccessToken> accessToken(TokenCredential credential) throws PersisterException;
}
