/*
 * Exposes a request-scoped permissions service that combines the configured start pages with the
 * page permissions service.
 */
package com.taldezo.iam.admin.app.infrastructure.factory.prot;

import com.taldezo.iam.admin.application.configuration.Adminapp;
import com.taldezo.iam.admin.application.service.permission.AdminappPagePermissionsService;
import com.taldezo.iam.admin.application.service.permission.AdminappPermissionsService;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import jakarta.inject.Provider;

public class AdminappPermissionsServiceModule extends PrivateModule {


    /**
     * The Providers defer reading Adminapp and building the page permissions service until Guice
     * runs this method, once per request.
     */
    @Provides
    @RequestScoped
    @Exposed
    AdminappPermissionsService provide(Provider<Adminapp> adminapp, Provider<AdminappPagePermissionsService> settingsService) {
        return new AdminappPermissionsService(adminapp.get().getStartPages(),
                settingsService.get());
    }

    @Override
    protected void configure() {
    }
}
