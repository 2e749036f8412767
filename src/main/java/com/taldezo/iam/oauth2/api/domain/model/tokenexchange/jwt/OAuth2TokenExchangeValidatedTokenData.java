package com.taldezo.iam.oauth2.api.domain.model.tokenexchange.jwt;

import java.util.Map;

/**
 * This class stores the validated raw data obtained from the token processor.
 * The data is provided to {@link OAuth2TokenExchangeJwtClaimsExtractor} in order to enrich the JWT token claims.
 *
 * @param data the validated token data
 */
public record OAuth2TokenExchangeValidatedTokenData(Map<String, Object> data) {

    /**
     * Creates an empty validated token data.
     */
    public static OAuth2TokenExchangeValidatedTokenData emptyTokenData() {
        // Map.of() is immutable, so no entries can be added to this instance.
        return new OAuth2TokenExchangeValidatedTokenData(Map.of());
    }
}
