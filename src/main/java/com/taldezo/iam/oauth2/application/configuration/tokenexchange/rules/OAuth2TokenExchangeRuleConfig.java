package com.taldezo.iam.oauth2.application.configuration.tokenexchange.rules;

/** Base interface for OAuth2 token exchange rules. */
public interface OAuth2TokenExchangeRuleConfig {
}
