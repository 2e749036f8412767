package com.taldezo.iam.oauth2.domain.service.validation;

import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.oauth2.api.domain.model.AuthorizationServerId;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId;
import com.taldezo.iam.oauth2.domain.model.token.OAuth2Token;
import com.taldezo.iam.oauth2.domain.service.persistence.OAuth2TokenDeleter;
import com.taldezo.iam.plugin.api.config.LogTypes;

import java.time.Instant;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.NonNull;

/**
 * Decides whether a stored token may still be used and removes tokens it finds expired or broken.
 */
@AllArgsConstructor
public class OAuth2TokenValidation {

    @NonNull private final AuthorizationServerId authorizationServerId;
    @NonNull private final OAuth2TokenDeleter tokenDeleter;
    @NonNull private final ELogger logger;

    /**
     * Checks if a token is valid. If it is not valid and expired, it will be removed. If it is valid, the state of the token will be validated.
     *
     * @param token token to check
     * @param requestingClientId id of client requesting the token, or empty if the requesting client is unknown.
     * @return true if token is valid, false if token is invalid
     */
    public boolean isValidTokenCheckAssignment(OAuth2Token token, Optional<OAuth2ClientId> requestingClientId) throws PersisterException {
        // An invalid token is deleted only when it has an expiry already in the past. Invalid
        // tokens without an expiry, or not yet expired, stay stored and only yield false.
        if (!token.isValid(requestingClientId, authorizationServerId)) {
            if (token.getExpiry().map(exp -> exp.isBefore(Instant.now())).orElse(false)) {
                logger.debug("Removing expired OAuth 2.0 Token of type " + token.getOAuth2TokenSubtype());
                tokenDeleter.removeToken(token);
            }
            return false;
        }
        try {
            // getUserId is called only to see whether it throws. Any exception counts as invalid
            // token state, so the token is deleted and false is returned.
            token.getUserId(); // throws exception if token has no valid user
        } catch (Exception e) {
            logger.warn(LogTypes.PLUGIN_INFO, "Deleting this token because state is invalid: " + e.getMessage());
            tokenDeleter.removeToken(token);
            return false;
        }
        return true;
    }
}
