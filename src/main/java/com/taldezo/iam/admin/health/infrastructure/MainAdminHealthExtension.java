/*
 * Registers the readiness endpoint for the admin health application.
 * InternalReadinessRequestFilter and AdminReadinessResource are its JAX-RS components, and
 * AdminReadinessModule is the Guice module that provides the request-scoped ModuleReadinessService
 * the resource injects. The annotation adds the base factory package as a further source of
 * dependency providers.
 */
package com.taldezo.iam.admin.health.infrastructure;

import com.taldezo.iam.admin.health.infrastructure.factory.AdminReadinessModule;
import com.taldezo.iam.admin.health.infrastructure.resource.AdminReadinessResource;
import com.taldezo.iam.common.api.application.configuration.RestApplicationConfiguration;
import com.taldezo.iam.common.infrastructure.filter.health.InternalReadinessRequestFilter;

import java.util.Collection;
import java.util.List;

/**
 * Configures health components for Adminapp application.
 */
@RestApplicationConfiguration(dependencyProviders = "com.taldezo.iam.base.infrastructure.factory")
public final class MainAdminHealthExtension implements AdminHealthExtension {
    @Override
    public Collection<Class<?>> jaxRsComponents() {
        return List.of(
            InternalReadinessRequestFilter.class,
            AdminReadinessResource.class
        );
    }

    @Override
    public Collection<Class<? extends com.google.inject.Module>> guiceModules() {
        return List.of(
            AdminReadinessModule.class
        );
    }
}
