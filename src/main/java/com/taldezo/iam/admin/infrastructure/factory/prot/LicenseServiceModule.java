/*
 * Builds the exposed LicenseService from five parts: the active license file, a license manager, a
 * validator over a detached license manager tied to the active instance counter, a deployer, and
 * the user store bound under the name COUNTING_USER_STORE. The metrics system property is read
 * once, when the injector runs configure. If metrics are on, a meter registry is bound inside this
 * private module and LicenseMetrics is created with it. If metrics are off, neither binding
 * exists. Only LicenseService leaves the module, so the registry is never visible to other
 * modules.
 */
package com.taldezo.iam.admin.infrastructure.factory.prot;

import com.taldezo.iam.admin.application.service.license.DetachedLicenseValidator;
import com.taldezo.iam.admin.application.service.license.LicenseDeployer;
import com.taldezo.iam.admin.application.service.license.LicenseService;
import com.taldezo.iam.admin.infrastructure.metrics.license.LicenseMetrics;
import com.taldezo.iam.common.api.domain.model.store.user.UserStore;
import com.taldezo.iam.core.misc.util.config.ActiveLicenseEnvironment;
import com.taldezo.iam.license.application.service.management.DetachedLicenseManager;
import com.taldezo.iam.plugin.framework.application.service.license.LicenseManager;
import com.taldezo.iam.system.property.IamSystemProperties;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import io.micrometer.core.instrument.Clock;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.prometheusmetrics.PrometheusConfig;
import io.micrometer.prometheusmetrics.PrometheusMeterRegistry;
import io.prometheus.metrics.model.registry.PrometheusRegistry;

import jakarta.annotation.Nonnull;
import jakarta.inject.Named;
import jakarta.inject.Provider;

/**
 * Binds the license service including Prometheus metrics for the adminapp
 */
public class LicenseServiceModule extends PrivateModule {

    /**
     * The method has no scope annotation, so Guice calls it for each injection of LicenseService.
     * Each call resolves both providers with get() and builds a new validator, detached manager
     * and deployer.
     */
    @Provides
    @Exposed
    LicenseService provide(
            Provider<LicenseManager> manager,
            @Named("COUNTING_USER_STORE") Provider<UserStore> userStore) {
        return new LicenseService(
                ActiveLicenseEnvironment.activeLicenseFile(), manager.get(),
                new DetachedLicenseValidator(new DetachedLicenseManager(ActiveLicenseEnvironment.activeInstanceCounter())),
                new LicenseDeployer(), userStore.get());
    }

    @Override
    protected void configure() {
        if (IamSystemProperties.isMetricsEnabled()) {
            // The registry writes into Prometheus' process-wide default registry, so meters
            // registered here share it with any other code using defaultRegistry.
            bind(MeterRegistry.class).toInstance(prometheusMeterRegistry());
            // Eager creation sets up LicenseMetrics when the injector is built, not on first use.
            // It relies on the MeterRegistry binding made just above.
            bind(LicenseMetrics.class).asEagerSingleton();
        }
    }

    @Nonnull
    private static PrometheusMeterRegistry prometheusMeterRegistry() {
        return new PrometheusMeterRegistry(PrometheusConfig.DEFAULT, PrometheusRegistry.defaultRegistry, Clock.SYSTEM);
    }
}
