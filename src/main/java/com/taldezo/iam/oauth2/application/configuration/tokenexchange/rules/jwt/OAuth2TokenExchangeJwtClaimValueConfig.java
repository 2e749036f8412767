/*
 * Empty base type for claim value configs; the custom claim config holds its value under this
 * type.
 */
package com.taldezo.iam.oauth2.application.configuration.tokenexchange.rules.jwt;

public interface OAuth2TokenExchangeJwtClaimValueConfig {

}
