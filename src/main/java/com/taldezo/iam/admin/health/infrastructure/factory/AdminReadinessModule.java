/*
 * Private Guice module that builds the readiness service from a fixed list of health checks. Only
 * the service is exposed, so the List<HealthCheck> binding stays inside this module.
 */
package com.taldezo.iam.admin.health.infrastructure.factory;

import com.taldezo.iam.common.infrastructure.health.ConfigActivationCheck;
import com.taldezo.iam.health.api.infrastructure.HealthCheck;
import com.taldezo.iam.health.infrastructure.service.ModuleReadinessService;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import java.util.List;

/**
 * Init Guice context for admin health API.
 */
public final class AdminReadinessModule extends PrivateModule {

    @Override
    protected void configure() {

    }

    @Provides
    List<HealthCheck> provideHealthChecks() {
        return List.of(
            new ConfigActivationCheck()
        );
    }

    @Exposed
    @Provides
    @RequestScoped
    ModuleReadinessService provideModuleReadinessService(final List<HealthCheck> healthChecks) {
        return new ModuleReadinessService(healthChecks);
    }
}
