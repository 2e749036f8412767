/*
 * Exposes the device usage repository as an Optional. PluginConfigToLogic turns the configured
 * repository section into its logic object, and the result is empty when Loginapp has no such
 * section.
 */
package com.taldezo.iam.login.app.infrastructure.factory.shared;

import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.common.domain.model.device.usage.repository.DeviceUsageRepository;
import com.taldezo.iam.login.app.misc.configuration.Loginapp;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.Optional;

public final class LoginappDeviceUsageRepositoryModule extends PrivateModule {

    @Provides
    @Exposed
    Optional<DeviceUsageRepository> provideDeviceUsageRepository(Loginapp loginapp, PluginConfigToLogic toLogic) {
        // toLogic runs only when the section is present, so nothing is built when no repository is
        // configured.
        return loginapp
            .getDeviceUsageRepositoryConfig()
            .map(toLogic::getLogic);
    }

    @Override
    protected void configure() {
        // Nothing to do
    }

}
