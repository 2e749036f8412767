/*
 * Exposes a device ids provider and its settings for the login-device-unless-last-device choice.
 * The provider is built from a nested preconfigured provider config. The settings pair a fixed
 * label with the config's respect-cooldown flag.
 */
package com.taldezo.iam.flow.shared.infrastructure.factory.valueprovider;

import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FADeviceIdsProviderSettings;
import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.flow.shared.application.configuration.airlock2fa.provider.Airlock2FALoginDeviceUnlessLastDeviceIdProviderConfig;
import com.taldezo.iam.flow.shared.domain.model.airlock2fa.provider.CustomizableAirlock2FADeviceIdsProvider;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

@ModuleForConfig(Airlock2FALoginDeviceUnlessLastDeviceIdProviderConfig.class)
public class Airlock2FALoginDeviceUnlessLastDeviceIdProviderModule extends PrivateModule {

	@Provides
	@Exposed
	CustomizableAirlock2FADeviceIdsProvider provideAirlock2FADeviceIdsProvider(
			Airlock2FALoginDeviceUnlessLastDeviceIdProviderConfig defaultConfig, PluginConfigToLogic toLogic) {
		// Delegates entirely to PluginConfigToLogic; this module adds nothing of its own to the
		// provider built from the nested config.
		return toLogic.getLogic(defaultConfig.getPreconfiguredProviderConfig());
	}

	@Provides
	@Exposed
	Airlock2FADeviceIdsProviderSettings provideAirlock2FADeviceIdsProviderSettings(
			Airlock2FALoginDeviceUnlessLastDeviceIdProviderConfig config) {
		// The label is fixed in code and cannot be configured. Only the respect-cooldown flag
		// comes from the config.
		return new Airlock2FADeviceIdsProviderSettings("App Device Used For Login Unless Last App Device",
				config.isRespectCooldownPeriod());
	}

	@Override
	protected void configure() {
		// Empty
	}
}
