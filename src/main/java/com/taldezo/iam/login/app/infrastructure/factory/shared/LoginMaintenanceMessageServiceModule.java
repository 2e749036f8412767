/*
 * Builds the maintenance-message service only when the Loginapp configuration holds a
 * maintenance-message section. It exposes that service, and a system availability service wrapping
 * it, as Optionals. The optional section feeds a strict provider, which rejects an absent section
 * with ServiceConfigurationException, and it also feeds the Optional service provider. The system
 * availability Optional is empty exactly when the service Optional is empty.
 */
package com.taldezo.iam.login.app.infrastructure.factory.shared;

import com.taldezo.iam.base.api.domain.model.exception.ServiceConfigurationException;
import com.taldezo.iam.common.application.service.SystemAvailabilityService;
import com.taldezo.iam.login.app.misc.configuration.Loginapp;
import com.taldezo.iam.login.application.service.maintenancemessage.LoginMaintenanceMessageService;
import com.taldezo.iam.login.misc.plugin.MaintenanceMessageConfig;
import com.taldezo.iam.login.rest.infrastructure.factory.shared.LoginSystemAvailabilityService;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import jakarta.inject.Provider;

import java.util.Optional;

/**
 * Provider for the {@link LoginMaintenanceMessageService}
 */
public final class LoginMaintenanceMessageServiceModule extends PrivateModule {

    @Override
    protected void configure() {
        // Request scope gives one service instance per HTTP request, shared by everything that
        // injects it during that request.
        bind(LoginMaintenanceMessageService.class).in(RequestScoped.class);
    }

    @Provides
    Optional<MaintenanceMessageConfig> optionalMaintenanceMessageConfig(Loginapp physicalLayerConfig)
    {
        return physicalLayerConfig.getMaintenanceMessages();
    }

    @Provides
    MaintenanceMessageConfig maintenanceMessageConfig(Optional<MaintenanceMessageConfig> optionalMaintenanceMessageConfig)
    {
        return ServiceConfigurationException.checkPresent(optionalMaintenanceMessageConfig, "Maintenance message settings must be configured.");
    }

    @Provides
    @Exposed
    Optional<LoginMaintenanceMessageService> getOptionalMaintenanceMessageService(
          Optional<MaintenanceMessageConfig> optionalMaintenanceMessageConfig,
          Provider<LoginMaintenanceMessageService> maintenanceMessageService) {
        // Going through the Provider defers creating the service until inside map. No instance is
        // built when the section is absent.
        return optionalMaintenanceMessageConfig.map(config -> maintenanceMessageService.get());
    }

    @Provides
    @Exposed
    Optional<SystemAvailabilityService> getOptionalSystemAvailabilityService(
          Optional<LoginMaintenanceMessageService> optionalMaintenanceMessageService) {
        // Each present service is wrapped in a new LoginSystemAvailabilityService.
        return optionalMaintenanceMessageService.map(LoginSystemAvailabilityService::new);
    }
}
