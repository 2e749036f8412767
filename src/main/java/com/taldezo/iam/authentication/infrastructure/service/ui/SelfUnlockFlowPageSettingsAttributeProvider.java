/*
 * Adds a self-unlock link to authentication page settings when the UI config names a self-unlock
 * flow. The configured flow is resolved through the plugin registry to a public self-service link,
 * and its URL is stored under one fixed key. The step config arguments are not used.
 */
package com.taldezo.iam.authentication.infrastructure.service.ui;

import com.taldezo.iam.authentication.application.configuration.ui.AuthenticationUiConfig;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.flow.api.application.configuration.step.FlowStepConfig;
import com.taldezo.iam.flow.ui.application.configuration.StepUiConfig;
import com.taldezo.iam.flow.ui.infrastructure.service.PublicSelfServiceLink;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Map;
import java.util.Optional;

public final class SelfUnlockFlowPageSettingsAttributeProvider
    implements AuthenticationPageSettingsAttributesProvider {

  private static final String SELF_UNLOCK_FLOW_LINK = "selfUnlockFlowLink";
  /**
   * Held as a Provider, so the UI config is read on each call.
   */
  private final Provider<AuthenticationUiConfig> uiConfig;
  private final PluginConfigToLogic toLogic;

  @Inject
  public SelfUnlockFlowPageSettingsAttributeProvider(
      Provider<AuthenticationUiConfig> uiConfig, PluginConfigToLogic toLogic) {
    this.uiConfig = uiConfig;
    this.toLogic = toLogic;
  }

  @Override
  public Map<String, Object> getPageSettingsAttributes(
      FlowStepConfig stepConfig, Optional<StepUiConfig> stepUiConfig) {
    // With no self-unlock flow configured the result is an empty map. Otherwise it is a
    // single-entry map from selfUnlockFlowLink to the link URL. The cast fails if the resolved
    // logic is not a PublicSelfServiceLink.
    return uiConfig
        .get()
        .getSelfUnlockFlow()
        .map(toLogic::getLogic)
        .map(PublicSelfServiceLink.class::cast)
        .map(link -> Map.<String, Object>of(SELF_UNLOCK_FLOW_LINK, link.getLinkUrl()))
        .orElse(Map.of());
  }
}
