/*
 * Guice private module, tied to the apply-device-token-registration config, that exposes the
 * device token self-management service. It derives device token settings from the config and
 * builds a device token repository from those settings. Both the settings and the repository stay
 * private to the module.
 */
package com.taldezo.iam.login.app.infrastructure.factory.shared;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.flow.shared.application.configuration.devicetoken.DeviceTokenSettings;
import com.taldezo.iam.flow.shared.domain.model.devicetoken.DeviceTokenRepository;
import com.taldezo.iam.selfservice.application.configuration.step.apply.ApplyDeviceTokenRegistrationConfig;
import com.taldezo.iam.selfservice.domain.service.devicetoken.DeviceTokenSelfManagementService;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.Optional;

@ModuleForConfig(ApplyDeviceTokenRegistrationConfig.class)
public final class ApplyDeviceTokenRegistrationChangeModule extends PrivateModule {

    @Provides
    DeviceTokenSettings provideDeviceTokenSettings(ApplyDeviceTokenRegistrationConfig config) {
        return config.getDeviceTokenSettings();
    }

    @Provides
    Optional<DeviceTokenRepository> provideDeviceTokenRepository(DeviceTokenSettings settings) {
        // The repository receives method references rather than values, so it reads the token data
        // provider and validity from the settings each time it calls them. The Optional is always
        // present.
        return Optional.of(
                new DeviceTokenRepository(settings::getTokenDataProvider, settings::getTokenValidity)
        );
    }

    @Override
    protected void configure() {
        // Untargeted binding: Guice constructs the concrete class itself, injecting this module's
        // private settings and repository wherever its constructor asks for them.
        bind(DeviceTokenSelfManagementService.class);
        expose(DeviceTokenSelfManagementService.class);
    }
}
