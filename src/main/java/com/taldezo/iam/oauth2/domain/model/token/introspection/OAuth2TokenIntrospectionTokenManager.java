package com.taldezo.iam.oauth2.domain.model.token.introspection;

import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.oauth2.domain.model.token.OAuth2Token;

import java.util.Optional;

/**
 * Handles token retrieval and verification steps that need to be done if a token is introspected.
 */
public interface OAuth2TokenIntrospectionTokenManager {

    /**
     * Verifies the client of the token, and returns the token.
     *
     * @param tokenValue token
     * @return Optional.empty if the token cannot be found or verification of the client fails, the token otherwise
     */
    Optional<OAuth2Token> getAccessOrRefreshTokenByTokenValue(String tokenValue);

    /**
     * @param token token
     * @return valid user that is associated with the token
     */
    Optional<PersistentUser> validUser(OAuth2Token token);

}
