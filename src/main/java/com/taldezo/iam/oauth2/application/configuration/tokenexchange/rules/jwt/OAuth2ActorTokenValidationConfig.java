package com.taldezo.iam.oauth2.application.configuration.tokenexchange.rules.jwt;

/** Configuration for Actor Token Validation Config. */
@SuppressWarnings("java:S109")
public interface OAuth2ActorTokenValidationConfig {
}
