/*
 * Builds the default Airlock 2FA device ids provider settings that concrete subclasses share, with
 * each subclass deciding whether devices in a cooldown period are skipped. The single settings
 * field is filled in one of two ways: the plugin framework sets it through the no-arg constructor
 * and the globalAirlock2FASettings reference, or the protected constructor sets it. The same
 * settings feed both the provider builder and the cooldown predicate.
 * getCustomizableDeviceIdsProviderBuilder returns an unbuilt builder so subclasses can add more
 * before building. When isRespectCooldownPeriod is true, that builder gets a device filter made by
 * inverting the cooldown predicate.
 */
package com.taldezo.iam.flow.shared.application.configuration.airlock2fa.provider;

import com.taldezo.iam.factor.application.configuration.airlock2fa.Airlock2FASettings;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.framework.application.service.builder.plugin.PluginPropertyBuilderInitializer;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PUBLIC)
public abstract class CommonDefaultAirlock2FADeviceIdsProviderConfig
    implements DefaultAirlock2FADeviceIdsProviderConfig {

  /**
   * Required and resolved from a global plugin reference, so every subclass shares the globally
   * configured settings.
   */
  @PluginProperty(
      displayName = "Airlock 2FA Settings",
      description = "Settings of Airlock 2FA.",
      optional = false,
      globalPluginReference = "globalAirlock2FASettings")
  private Airlock2FASettings airlock2FASettings;

  /**
   * Lets subclasses supply the settings directly instead of relying on the framework to inject
   * them.
   */
  protected CommonDefaultAirlock2FADeviceIdsProviderConfig(
      Airlock2FASettings airlock2FASettings) {
    this.airlock2FASettings = airlock2FASettings;
  }

  protected abstract boolean isRespectCooldownPeriod();

  protected CustomizableAirlock2FADeviceIdsProviderConfig.CustomizableAirlock2FADeviceIdsProviderConfigBuilder getCustomizableDeviceIdsProviderBuilder() {
    CustomizableAirlock2FADeviceIdsProviderConfig.CustomizableAirlock2FADeviceIdsProviderConfigBuilder builder = PluginPropertyBuilderInitializer
        .builder(CustomizableAirlock2FADeviceIdsProviderConfig.CustomizableAirlock2FADeviceIdsProviderConfigBuilder.class)
        .airlock2FASettings(airlock2FASettings);
    // When the flag is false, no deviceFilter is set on the returned builder at all.
    if (isRespectCooldownPeriod()) {
      builder.deviceFilter(not(isInCooldown()));
    }
    return builder;
  }

  /**
   * A new predicate config is built on each call from the current settings field.
   */
  private Airlock2FACooldownPredicateConfig isInCooldown() {
    return PluginPropertyBuilderInitializer.builder(Airlock2FACooldownPredicateConfig.Airlock2FACooldownPredicateConfigBuilder.class)
        .airlock2FASettings(airlock2FASettings).build();
  }

  /**
   * Static and settings-free: it only wraps the given predicate in a logical-not predicate config.
   */
  private static Airlock2FADeviceLogicalNotPredicateConfig not(Airlock2FACooldownPredicateConfig isInCooldown) {
    return PluginPropertyBuilderInitializer.builder(Airlock2FADeviceLogicalNotPredicateConfig.Airlock2FADeviceLogicalNotPredicateConfigBuilder.class)
        .devicePredicate(isInCooldown).build();
  }
}
