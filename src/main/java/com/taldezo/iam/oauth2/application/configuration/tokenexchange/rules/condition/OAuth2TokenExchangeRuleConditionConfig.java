package com.taldezo.iam.oauth2.application.configuration.tokenexchange.rules.condition;

/** Base interface for conditions for token exchange rules. */
@SuppressWarnings("unused")
public interface OAuth2TokenExchangeRuleConditionConfig {
}
