/*
 * Before each request is handled, it resolves the current Guice Injector through the provider and
 * hands it to ThreadLocalLegacyInjector.initialize. At priority 125 it runs before request filters
 * with larger numbers, such as the logging filter at 150.
 */
package com.taldezo.iam.common.infrastructure.filter.general;

import com.taldezo.iam.core.infrastructure.dependency.injection.ThreadLocalLegacyInjector;
import com.google.inject.Injector;

import jakarta.annotation.Priority;
import jakarta.inject.Inject;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.ext.Provider;

/**
 * Initializes the {@link ThreadLocalLegacyInjector} for each request.
 */
@Provider
@Priority(FilterPriority.LEGACY_INJECTION)
public final class LegacyInjectorInitFilter implements ContainerRequestFilter {

    private final jakarta.inject.Provider<Injector> injector;

    @Inject
    public LegacyInjectorInitFilter(jakarta.inject.Provider<Injector> injector) {
        this.injector = injector;
    }

    @Override
    public void filter(ContainerRequestContext requestContext) {
        ThreadLocalLegacyInjector.initialize(injector.get());
    }

}
