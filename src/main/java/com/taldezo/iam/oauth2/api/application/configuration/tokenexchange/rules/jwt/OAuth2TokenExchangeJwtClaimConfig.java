package com.taldezo.iam.oauth2.api.application.configuration.tokenexchange.rules.jwt;

/**
 * Claim extractor specification for a single JWT claim which can be used in OpenId Connect Token Exchange.
 */
public interface OAuth2TokenExchangeJwtClaimConfig {
}
