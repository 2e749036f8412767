/*
 * Same layout as the other device ids provider modules, for the
 * all-devices-except-most-recently-registered choice. It exposes a provider built from the nested
 * preconfigured config and settings carrying a fixed label plus the respect-cooldown flag.
 */
package com.taldezo.iam.flow.shared.infrastructure.factory.valueprovider;

import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FADeviceIdsProviderSettings;
import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.flow.shared.application.configuration.airlock2fa.provider.AllAirlock2FADevicesExceptMostRecentlyRegisteredProviderConfig;
import com.taldezo.iam.flow.shared.domain.model.airlock2fa.provider.CustomizableAirlock2FADeviceIdsProvider;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

@ModuleForConfig(AllAirlock2FADevicesExceptMostRecentlyRegisteredProviderConfig.class)
public class AllAirlock2FADevicesExceptMostRecentlyRegisteredProviderModule extends PrivateModule {

	@Provides
	@Exposed
	CustomizableAirlock2FADeviceIdsProvider provideAirlock2FADeviceIdsProvider(
			AllAirlock2FADevicesExceptMostRecentlyRegisteredProviderConfig defaultConfig, PluginConfigToLogic toLogic) {
		// The provider is whatever logic PluginConfigToLogic builds from the nested config. No
		// selection logic lives in this module.
		return toLogic.getLogic(defaultConfig.getPreconfiguredProviderConfig());
	}

	@Provides
	@Exposed
	Airlock2FADeviceIdsProviderSettings provideAirlock2FADeviceIdsProviderSettings(
			AllAirlock2FADevicesExceptMostRecentlyRegisteredProviderConfig config) {
		// Only the boolean comes from configuration. The label string is a constant that differs
		// per module and distinguishes this choice from the sibling providers.
		return new Airlock2FADeviceIdsProviderSettings("All Devices Except Most Recently Registered", //
				config.isRespectCooldownPeriod());
	}

	@Override
	protected void configure() {
		// Empty
	}
}
