package com.taldezo.iam.transactionapproval.infrastructure.factory;

import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.common.domain.model.device.usage.repository.DeviceUsageRepository;
import com.taldezo.iam.transactionapproval.application.configuration.TransactionApprovalApp;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.Optional;

/**
 * Module providing access to the device usage repository.
 */
public final class TransactionApprovalDeviceUsageRepositoryModule extends PrivateModule {

  @Override
  protected void configure() {
    // nothing to configure
  }

  /**
   * Provides an instance of {@link DeviceUsageRepository} based on config.
   *
   * @param pluginConfigToLogic The converter to lookup logic for plugin config.
   * @return The instance (empty in case not explicitly configured).
   */
  @Provides
  @Exposed
  Optional<DeviceUsageRepository> provideDeviceUsageRepository(TransactionApprovalApp transactionApprovalApp,
      PluginConfigToLogic pluginConfigToLogic) {
    // When no repository is configured, the plugin lookup is skipped and the Optional is empty.
    // The provider is unscoped, so the lookup repeats on each injection.
    var deviceUsageRepositoryConfig = transactionApprovalApp.getDeviceUsageRepositoryConfig();
    return deviceUsageRepositoryConfig.map(pluginConfigToLogic::getLogic);
  }

}
