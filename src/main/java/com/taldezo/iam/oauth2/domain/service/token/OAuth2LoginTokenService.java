package com.taldezo.iam.oauth2.domain.service.token;

import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId;
import com.taldezo.iam.oauth2.domain.model.token.OAuth2AccessToken;
import com.taldezo.iam.oauth2.domain.model.token.OAuth2RefreshToken;

import java.util.Optional;

/**
 * Service that supports simple token get operations without validation or invalidation.
 *
 * Should be used only for user friendly login token handling as it does not invalidate the tokens.
 */
public interface OAuth2LoginTokenService
{
    /**
     * Gets a rawOAuth2AccessToken.
     *
     * @param rawToken the rawOAuth2AccessToken
     * @return an optional with the rawOAuth2AccessToken or an empty optional
     * @throws PersisterException if an error occurs while retrieving the rawOAuth2AccessToken from the repository
     */
    Optional<OAuth2AccessToken> getAccessTokenWithoutClientIdValidation(String rawToken) throws PersisterException;

    /**
     * Gets an optional with the token for the given token string and, if present, for the given client id, without
     * invalidating the token.
     *
     * @param rawAccessToken the value of the token to search in the repository
     * @param clientId       Optional of clientId, empty if not taking clientId into account
     * @return an optional with the rawAccessToken or an empty optional
     * @throws PersisterException if an error occurs while retrieving the rawAccessToken from the repository
     */
    Optional<OAuth2AccessToken>
        getAccessTokenWithoutInvalidation(String rawAccessToken, Optional<OAuth2ClientId> clientId)
        throws PersisterException;

    /**
     * Gets an optional with the token for the given token string and for the given client id, without invalidating
     * the token.
     *
     * @param rawToken      the value of the token to search in the repository
     * @param clientId      the clientId the token must belong to
     * @return an optional with the token or an optional empty
     * @throws PersisterException if an error occurs while retrieving the token from the repository
     */
    Optional<OAuth2RefreshToken> getRefreshTokenWithoutInvalidation(String rawToken, OAuth2ClientId clientId)
        throws PersisterException;

    /**
     * Searches for an {@link OAuth2RefreshToken} for the given token string, without invalidating it and without
     * any validation on the client id of the token.
     *
     * @param rawToken           the value of the token to search in the repository
     * @return an optional with the found token or an optional empty
     * @throws PersisterException if an error occurs while retrieving the token from the repository
     */
    Optional<OAuth2RefreshToken> getRefreshTokenWithoutInvalidationAndWithoutClientIdValidation(String rawToken)
        throws PersisterException;
}
