package com.taldezo.iam.oauth2.application.configuration.tokenexchange.rules.scope;

/**
 * Defines how to add scopes from the different possible sources.
 */
public interface OAuth2TokenExchangeScopeProcessorConfig {
}
