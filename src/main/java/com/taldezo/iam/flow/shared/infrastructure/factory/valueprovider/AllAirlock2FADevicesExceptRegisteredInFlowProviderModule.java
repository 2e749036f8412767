/*
 * Exposes the device ids provider and its settings for the all-devices-except-registered-in-flow
 * choice. It follows the same pattern as its siblings: logic from a nested preconfigured config,
 * and settings from a fixed label plus the cooldown flag.
 */
package com.taldezo.iam.flow.shared.infrastructure.factory.valueprovider;

import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FADeviceIdsProviderSettings;
import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.flow.shared.application.configuration.airlock2fa.provider.AllAirlock2FADevicesExceptRegisteredInFlowProviderConfig;
import com.taldezo.iam.flow.shared.domain.model.airlock2fa.provider.CustomizableAirlock2FADeviceIdsProvider;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

@ModuleForConfig(AllAirlock2FADevicesExceptRegisteredInFlowProviderConfig.class)
public class AllAirlock2FADevicesExceptRegisteredInFlowProviderModule extends PrivateModule {

	@Provides
	@Exposed
	CustomizableAirlock2FADeviceIdsProvider provideAirlock2FADeviceIdsProvider(
			AllAirlock2FADevicesExceptRegisteredInFlowProviderConfig defaultConfig, PluginConfigToLogic toLogic) {
		// Builds the provider by handing the nested preconfigured config to PluginConfigToLogic.
		// The config class itself is only the wrapper.
		return toLogic.getLogic(defaultConfig.getPreconfiguredProviderConfig());
	}

	@Provides
	@Exposed
	Airlock2FADeviceIdsProviderSettings provideAirlock2FADeviceIdsProviderSettings(
			AllAirlock2FADevicesExceptRegisteredInFlowProviderConfig config) {
		// Pairs the hard-coded label for this choice with the config's respect-cooldown flag. A
		// new settings object is created on each injection.
		return new Airlock2FADeviceIdsProviderSettings("All Devices Except Registered In Flow", //
				config.isRespectCooldownPeriod());
	}

	@Override
	protected void configure() {
		// Empty
	}
}
