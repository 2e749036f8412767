/*
 * Builds the device token pieces that DeviceTokenAuthenticationService depends on, and exposes
 * only that service. The settings come from the condition config and must be non-null. The token
 * data provider, allowed EC signature algorithms and token validity are read from them and stay
 * private to this module.
 */
package com.taldezo.iam.authentication.infrastructure.factory;

import com.taldezo.iam.base.api.domain.model.exception.ServiceConfigurationException;
import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.common.domain.model.jwt.signature.JwsAlgorithmEc;
import com.taldezo.iam.core.misc.persistency.token.TokenDataProvider;
import com.taldezo.iam.flow.shared.application.configuration.condition.DeviceTokenConditionConfig;
import com.taldezo.iam.flow.shared.application.configuration.devicetoken.DeviceTokenSettings;
import com.taldezo.iam.flow.shared.domain.service.devicetoken.DeviceTokenAuthenticationService;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.time.Duration;
import java.util.Set;

/**
 * Instantiates a condition which determines whether the device token registration/authentication step should be
 * shown.
 */
@ModuleForConfig(DeviceTokenConditionConfig.class)
public final class DeviceTokenConditionModule extends PrivateModule {

    @Provides
    DeviceTokenSettings provideDeviceTokenSettings(DeviceTokenConditionConfig config) {
        // Missing settings surface as a configuration error with this message, and only when
        // something needing them is injected, since provider methods run lazily.
        return ServiceConfigurationException.checkNotNull(config.getDeviceTokenSettings(),
                "Device token registration/authentication not configured.");

    }

    @Provides
    TokenDataProvider provideTokenDataProvider(DeviceTokenSettings deviceTokenSettings) {
        return deviceTokenSettings.getTokenDataProvider();
    }

    @Provides
    Set<JwsAlgorithmEc> provideAllowedSignatureAlgorithms(DeviceTokenSettings deviceTokenSettings) {
        return deviceTokenSettings.getAllowedSignatureAlgorithms();
    }

    @Provides
    Duration provideTokenValidity(DeviceTokenSettings deviceTokenSettings) {
        return deviceTokenSettings.getTokenValidity();
    }

    @Override
    protected void configure() {
        // An untargeted binding lets Guice construct the service from the private bindings above,
        // and expose publishes only the service to the parent injector.
        bind(DeviceTokenAuthenticationService.class);
        expose(DeviceTokenAuthenticationService.class);
    }
}
