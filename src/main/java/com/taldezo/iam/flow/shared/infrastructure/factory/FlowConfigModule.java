/*
 * Resolves the flow configuration for the current request. The optional provider looks up the
 * current flow session's config hash in the repository. The required provider uses that result and
 * otherwise falls back to the repository's default config, throwing FailureException when neither
 * exists. The last two providers narrow the resolved config to optional capability interfaces.
 */
package com.taldezo.iam.flow.shared.infrastructure.factory;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.flow.application.configuration.FlowConfig;
import com.taldezo.iam.flow.application.configuration.FlowConfigRepository;
import com.taldezo.iam.flow.shared.application.configuration.FlowRequestAttributeConfig;
import com.taldezo.iam.flow.shared.application.configuration.FlowUserNameTransformerConfig;
import com.taldezo.iam.flow.shared.domain.model.session.MultiFlowCapableUserSession;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import jakarta.inject.Provider;

import java.util.Optional;

public final class FlowConfigModule extends PrivateModule {

  @Exposed
  @Provides
  FlowConfig provideFlowConfig(Optional<FlowConfig> optionalFlowConfig, Provider<FlowConfigRepository> flowConfigRepository) {
    // The supplier given to Optional.or runs only when no current config was found. However,
    // flowConfigRepository.get() is evaluated while building the method reference, so the
    // repository is obtained either way.
    return optionalFlowConfig.or(flowConfigRepository.get()::getDefaultFlowConfig).orElseThrow(
            () -> new FailureException("No current flow and no default flow to get FlowConfig"));
  }

  @Exposed
  @Provides
  Optional<FlowConfig> provideOptionalFlowConfig(MultiFlowCapableUserSession userSession,
      Provider<FlowConfigRepository> flowConfigRepository) {
    // Empty when no flow session is current, or when the repository has no config for that
    // session's hash.
    return userSession.getCurrentFlowSession().flatMap(flowSession ->
            flowConfigRepository.get().getFlowConfigByConfigHash(flowSession.getFlowConfigHash()));
  }

  @Exposed
  @Provides
  Optional<FlowUserNameTransformerConfig> provideFlowUserNameTransformerConfig(FlowConfig flowConfig) {
    // Example: a FlowConfig that also implements FlowUserNameTransformerConfig comes back cast to
    // that interface, and any other config gives Optional.empty.
    return Optional.of(flowConfig)
        .filter(FlowUserNameTransformerConfig.class::isInstance)
        .map(FlowUserNameTransformerConfig.class::cast);
  }

  @Exposed
  @Provides
  Optional<FlowRequestAttributeConfig> provideFlowRequestAttributeConfig(FlowConfig flowConfig) {
    return Optional.of(flowConfig)
        .filter(FlowRequestAttributeConfig.class::isInstance)
        .map(FlowRequestAttributeConfig.class::cast);
  }

  @Override
  protected void configure() {
  }

}
