/*
 * Declares no members; implementing it only classifies a config as an actor-claim config.
 */
package com.taldezo.iam.oauth2.application.configuration.tokenexchange.rules.jwt;

public interface OAuth2TokenExchangeActorClaimConfig {
}
