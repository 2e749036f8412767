/*
 * Exposes DeviceTokenSelfManagementService. The optional device token settings, and an optional
 * repository built from them, are available only inside this module for that service's injection.
 */
package com.taldezo.iam.login.rest.infrastructure.factory.prot;

import com.taldezo.iam.flow.shared.application.configuration.devicetoken.DeviceTokenSettings;
import com.taldezo.iam.flow.shared.domain.model.devicetoken.DeviceTokenRepository;
import com.taldezo.iam.login.rest.application.configuration.LoginappRestConfigSpec;
import com.taldezo.iam.selfservice.domain.service.devicetoken.DeviceTokenSelfManagementService;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.Optional;

public final class DeviceTokenSelfManagementServiceModule extends PrivateModule {

	@Provides
	Optional<DeviceTokenSettings> provideDeviceTokenSettings(LoginappRestConfigSpec config) {
		return config.getDeviceTokenSettings();
	}

	@Provides
	Optional<DeviceTokenRepository> provideDeviceTokenRepository(Optional<DeviceTokenSettings> settings) {
		// The repository receives method references rather than values and decides itself when to
		// read the token data provider and validity. When there are no settings, the repository
		// Optional is empty.
		return settings.map(s -> new DeviceTokenRepository(s::getTokenDataProvider, s::getTokenValidity));
	}

	@Override
	protected void configure() {
		// Untargeted binding, so Guice constructs the concrete class itself.
		bind(DeviceTokenSelfManagementService.class);
		expose(DeviceTokenSelfManagementService.class);
	}

}
