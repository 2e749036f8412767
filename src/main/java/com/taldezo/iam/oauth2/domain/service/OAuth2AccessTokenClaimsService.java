package com.taldezo.iam.oauth2.domain.service;

import com.taldezo.iam.common.api.domain.model.claims.Claim;
import com.taldezo.iam.oauth2.api.domain.model.claims.OAuth2TokenInformation;

import java.util.List;

public interface OAuth2AccessTokenClaimsService {

    /**
     * Evaluate all access token claims for given tokens without using/writing to the cache.
     *
     * @param tokenInformation contains the relevant access token information
     * @return the applicable access token claims for given credential
     */
    List<Claim<?>> evaluateAccessTokenClaims(OAuth2TokenInformation tokenInformation);

    /**
     * Load or evaluate the access token claims for given tokens.
     */
    List<Claim<?>> loadOrEvaluateAccessTokenClaims(OAuth2TokenInformation tokenInformation);

    /**
     * This no-op implementation returns an empty immutable list from both methods for any input
     * and never touches a cache.
     */
    static OAuth2AccessTokenClaimsService emptyClaims() {
        return new OAuth2AccessTokenClaimsService() {

            @Override
            public List<Claim<?>> evaluateAccessTokenClaims(OAuth2TokenInformation tokenInformation) {
                return List.of();
            }

            @Override
            public List<Claim<?>> loadOrEvaluateAccessTokenClaims(OAuth2TokenInformation tokenInformation) {
                return List.of();
            }
        };
    }
}
