/*
 * Builds the UI settings for authentication pages shown outside a flow. It reads the optional
 * maintenance-message settings from the injected config and turns them into a page-settings map
 * through the factory. It then combines that map with the UI tenant id taken from the global UI
 * attributes when toSettings is called.
 */
package com.taldezo.iam.authentication.infrastructure.service.ui;

import com.taldezo.iam.authentication.application.configuration.ui.NonFlowAuthenticationUiConfig;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.flow.api.application.configuration.MaintenanceMessageUiSettings;
import com.taldezo.iam.flow.ui.infrastructure.service.ui.GlobalUiAttributes;
import com.taldezo.iam.flow.ui.infrastructure.service.ui.MaintenanceMessageUiSettingsFactory;
import com.taldezo.iam.flow.ui.infrastructure.settings.NonFlowUiSettings;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Map;
import java.util.Optional;

@LogicForConfig(NonFlowAuthenticationUiConfig.class)
public final class NonFlowUiSettingsService {

  private final NonFlowAuthenticationUiConfig config;
  /**
   * Held as a Provider, so the attributes are obtained on each toSettings call, not when this
   * service is constructed.
   */
  private final Provider<GlobalUiAttributes> globalUiAttributes;

  @Inject
  public NonFlowUiSettingsService(
      NonFlowAuthenticationUiConfig config, Provider<GlobalUiAttributes> globalUiAttributes) {
    this.config = config;
    this.globalUiAttributes = globalUiAttributes;
  }

  public NonFlowUiSettings toSettings() {
    Optional<MaintenanceMessageUiSettings> maintenanceMessageUiSettings =
        config.getMaintenanceMessageUi();

    // Without maintenance-message settings the page settings become an empty map, never an absent
    // value.
    Map<String, Object> pageSettings =
        maintenanceMessageUiSettings
            .map(MaintenanceMessageUiSettingsFactory::toUiSettings)
            .orElse(Map.of());

    return NonFlowUiSettings.builder()
        .pageSettings(pageSettings)
        .uiTenantId(globalUiAttributes.get().uiTenantId())
        .build();
  }
}
