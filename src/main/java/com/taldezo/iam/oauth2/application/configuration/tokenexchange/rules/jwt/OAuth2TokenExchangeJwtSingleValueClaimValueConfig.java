/*
 * Marker type for claim value sources that always produce exactly one value.
 */
package com.taldezo.iam.oauth2.application.configuration.tokenexchange.rules.jwt;

public interface OAuth2TokenExchangeJwtSingleValueClaimValueConfig extends OAuth2TokenExchangeJwtSingleValueOrArrayValueClaimValueConfig {
}
