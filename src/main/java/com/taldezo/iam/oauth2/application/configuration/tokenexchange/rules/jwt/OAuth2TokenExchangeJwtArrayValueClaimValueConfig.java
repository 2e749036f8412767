/*
 * Adds no members; it narrows the single-or-array claim value type to array-valued configs.
 */
package com.taldezo.iam.oauth2.application.configuration.tokenexchange.rules.jwt;

public interface OAuth2TokenExchangeJwtArrayValueClaimValueConfig extends OAuth2TokenExchangeJwtSingleValueOrArrayValueClaimValueConfig {

}
