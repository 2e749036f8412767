/*
 * Guice private module for one custom JWT claim in token exchange: it turns the claim's
 * configuration into runtime logic and exposes both pieces to the enclosing injector. The value
 * extractor comes from the plugin config-to-logic converter, while the optional condition is
 * converted by the condition config itself.
 */
package com.taldezo.iam.oauth2.infrastructure.factory.rest.tokenexchange.jwt;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.common.api.domain.model.claims.ClaimValue;
import com.taldezo.iam.oauth2.api.application.configuration.claims.ClaimConditionConfig;
import com.taldezo.iam.oauth2.api.domain.model.claims.conditions.ClaimCondition;
import com.taldezo.iam.oauth2.application.configuration.tokenexchange.rules.jwt.OAuth2TokenExchangeJwtCustomClaimConfig;
import com.taldezo.iam.oauth2.domain.model.tokenexchange.rules.jwt.OAuth2TokenExchangeJwtClaimValueExtractor;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.Optional;

@ModuleForConfig(OAuth2TokenExchangeJwtCustomClaimConfig.class)
public class OAuth2TokenExchangeJwtCustomClaimModule extends PrivateModule {

  @Provides
  @Exposed
  OAuth2TokenExchangeJwtClaimValueExtractor<ClaimValue> provideOAuth2TokenExchangeJwtClaimValueExtractor(
      OAuth2TokenExchangeJwtCustomClaimConfig config, PluginConfigToLogic pluginConfigToLogic) {
    // The converter is injected, so the resolution logic lives outside this module.
    return pluginConfigToLogic.getLogic(config.getClaimValue());
  }

  @Provides
  @Exposed
  @SuppressWarnings("java:S3655")
  Optional<ClaimCondition> provideClaimCondition(OAuth2TokenExchangeJwtCustomClaimConfig config) {
    // Empty when no condition is configured, so consumers receive an absent Optional rather than a
    // null.
    return config.getClaimCondition().map(ClaimConditionConfig::logic);
  }

  @Override
  protected void configure() {
    // expose nothing, just parses required logic
  }
}
