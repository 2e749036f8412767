/*
 * Contributes the login health application's pieces. The JAX-RS side is a readiness request filter
 * and the /ready resource. The Guice side is the health infrastructure module plus
 * PluginConfigToLogicModule. The annotation adds two packages as dependency providers.
 */
package com.taldezo.iam.login.health.rest.infrastructure;

import com.taldezo.iam.common.api.application.configuration.RestApplicationConfiguration;
import com.taldezo.iam.common.infrastructure.factory.PluginConfigToLogicModule;
import com.taldezo.iam.common.infrastructure.filter.health.InternalReadinessRequestFilter;
import com.taldezo.iam.login.health.rest.infrastructure.factory.LoginHealthInfrastructureModule;
import com.taldezo.iam.login.health.rest.infrastructure.resource.LoginReadinessResource;

import java.util.Collection;
import java.util.List;

/**
 * These package names are plain strings, so renaming those packages is not caught at compile time.
 */
@RestApplicationConfiguration(dependencyProviders = {
        "com.taldezo.iam.base.infrastructure.factory",
        "com.taldezo.iam.login.app.infrastructure.factory.health",
})
public final class MainLoginHealthExtension implements LoginHealthExtension {

    @Override
    public Collection<Class<?>> jaxRsComponents() {
        return List.of(
                InternalReadinessRequestFilter.class,
                LoginReadinessResource.class);
    }

    // The provider method in LoginHealthInfrastructureModule takes a PluginConfigToLogic, which
    // must be bound by one of these modules or by the listed dependency providers.
    @Override
    public Collection<Class<? extends com.google.inject.Module>> guiceModules() {
        return List.of(
                LoginHealthInfrastructureModule.class,
                PluginConfigToLogicModule.class
        );
    }
}
