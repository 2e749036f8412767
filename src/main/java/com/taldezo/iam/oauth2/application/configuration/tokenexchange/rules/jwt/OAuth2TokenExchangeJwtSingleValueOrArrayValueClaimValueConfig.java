/*
 * Marker type for claim value sources that may produce one value or an array.
 */
package com.taldezo.iam.oauth2.application.configuration.tokenexchange.rules.jwt;

public interface OAuth2TokenExchangeJwtSingleValueOrArrayValueClaimValueConfig extends OAuth2TokenExchangeJwtClaimValueConfig {

}
