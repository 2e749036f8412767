package com.taldezo.iam.oauth2.domain.service.acr;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.flow.api.domain.model.step.FlowCondition;
import com.taldezo.iam.oauth2.application.configuration.OpenIdConnectFlowConditionToAcrMappingConfig;
import com.taldezo.iam.oauth2.domain.model.acr.OpenIdConnectAcrValue;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;

/**
 * Evaluate the specified applicable flow condition and return the OpenID Connect Acr Claim value when the specified flow condition is met i.e. when the
 * Airlock IAM flow step model of flow condition is fulfilled.
 */
@LogicForConfig(OpenIdConnectFlowConditionToAcrMappingConfig.class)
public final class OpenIdConnectFlowConditionAcr {

  /**
   * The condition is fetched from the provider on every call rather than once at construction, so
   * each evaluation uses whatever instance the provider supplies then.
   */
  private final Provider<FlowCondition> condition;
  private final OpenIdConnectFlowConditionToAcrMappingConfig config;

  @Inject
  public OpenIdConnectFlowConditionAcr(Provider<FlowCondition> condition, OpenIdConnectFlowConditionToAcrMappingConfig config) {
    this.condition = condition;
    this.config = config;
  }

  /**
   * Determine the OpenIdConnect ACR claim value for the specified Airlock IAM flow condition.
   * @return OpenID Connect Acr Claim value when the mapped flow condition is fulfilled
   */
  public Optional<OpenIdConnectAcrValue> acrOnConditionFulfilled() {
    // Nothing is cached: the condition is checked again on each call, and the configured ACR is
    // wrapped only if it holds.
    if (condition.get().isFulfilled()) {
      return Optional.of(OpenIdConnectAcrValue.of(config.getAcrValue()));
    }

    return Optional.empty();
  }
}
