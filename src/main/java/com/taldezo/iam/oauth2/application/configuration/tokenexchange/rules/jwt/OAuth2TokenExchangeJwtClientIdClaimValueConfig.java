/*
 * Adds no members; groups claim values based on the client ID under the single-value claim value
 * type.
 */
package com.taldezo.iam.oauth2.application.configuration.tokenexchange.rules.jwt;

public interface OAuth2TokenExchangeJwtClientIdClaimValueConfig
    extends OAuth2TokenExchangeJwtSingleValueClaimValueConfig {
}
