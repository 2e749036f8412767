/*
 * Turns, inside a private Guice module, the injected list of rule configs into
 * RequestUrlPatternUiResourcSetRule objects, one per config and in the same order, and exposes
 * only that list to the enclosing injector.
 */
package com.taldezo.iam.login.infrastructure.factory;

import com.taldezo.iam.login.application.configuration.uiresource.RequestUrlPatternUiResourceSetRuleConfig;
import com.taldezo.iam.login.domain.model.uiresource.RequestUrlPatternUiResourcSetRule;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.List;

public final class RequestUrlPatternUiResourceSetRuleModule extends PrivateModule {
  @Override
  protected void configure() {}

  @Exposed
  @Provides
  List<RequestUrlPatternUiResourcSetRule> provideRequestUrlPatternUiResourceSetRules(
      final List<RequestUrlPatternUiResourceSetRuleConfig> configs) {
    return configs.stream()
        .map(
            config ->
                new RequestUrlPatternUiResourcSetRule(
                    config.getRequestUrlPattern(), config.getUiResourceSetFileName()))
        .toList();
  }
}
