/*
 * Empty interface; implementing it marks a config as one that takes data from the actor token.
 */
package com.taldezo.iam.oauth2.application.configuration.tokenexchange.rules.jwt;

public interface OAuth2TokenExchangeActorTokenExtractingConfig {
}
