/*
 * Exposes the token type from the first-device-usage condition config as an optional DeviceType.
 */
package com.taldezo.iam.flow.shared.infrastructure.factory;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.common.api.domain.model.device.DeviceType;
import com.taldezo.iam.flow.shared.application.configuration.device.usage.FirstDeviceUsageConditionConfig;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.Optional;

/**
 * Module for {@link FirstDeviceUsageConditionConfig}.
 */
@ModuleForConfig(FirstDeviceUsageConditionConfig.class)
public final class FirstDeviceUsageConditionModule extends PrivateModule {
  @Exposed
  @Provides
  Optional<DeviceType> provideDeviceType(FirstDeviceUsageConditionConfig config) {
    // A null token type gives an empty Optional. Otherwise the type is wrapped in a lambda that
    // implements DeviceType and returns the configured value.
    return Optional.ofNullable(config.getTokenType()).map(type -> () -> type);
  }

  @Override
  protected void configure() {
    // NOP
  }
}
