/*
 * Guice private module that wires readiness checking for the login health application. It provides
 * the list of HealthCheck instances and binds a metadata provider and a request-scoped
 * ModuleReadinessService. It exposes only those two bindings, so the list stays visible only to
 * bindings inside this module.
 */
package com.taldezo.iam.login.health.rest.infrastructure.factory;

import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.common.application.configuration.health.ModuleReadinessConfig;
import com.taldezo.iam.common.infrastructure.health.ConfigActivationCheck;
import com.taldezo.iam.flow.shared.domain.service.MetadataProvider;
import com.taldezo.iam.flow.shared.infrastructure.service.NoMetadataProvider;
import com.taldezo.iam.health.api.infrastructure.HealthCheck;
import com.taldezo.iam.health.infrastructure.service.ModuleReadinessService;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

public final class LoginHealthInfrastructureModule extends PrivateModule {

    /**
     * Builds the list in order: ConfigActivationCheck always comes first, then one check per
     * configured entry, each converted by configToLogic. With no readiness config, the list holds
     * only the built-in check. A config with two checks yields three.
     */
    @Provides
    List<HealthCheck> provideHealthChecks(Optional<ModuleReadinessConfig> readinessConfig, PluginConfigToLogic configToLogic) {
        Stream<ConfigActivationCheck> builtInChecks = Stream.of(new ConfigActivationCheck());
        Stream<HealthCheck> configuredChecks = readinessConfig.stream()
                .flatMap(c -> c.getChecks().stream().map(configToLogic::getLogic));
        return Stream.concat(builtInChecks, configuredChecks).toList();
    }

    @Override
    protected void configure() {
        bind(MetadataProvider.class).toInstance(new NoMetadataProvider());
        expose(MetadataProvider.class);

        // Request scoped, so each request gets a fresh service instance.
        bind(ModuleReadinessService.class).in(RequestScoped.class);
        expose(ModuleReadinessService.class);
    }
}
