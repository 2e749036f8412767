/*
 * Guice private module that provides, once per request, the API Policy Service configuration for
 * the request's context, both directly and as an Optional RestConfigSpec. Both providers read the
 * Configuration singleton, so they need initialize and an activation to have happened. The gateway
 * configurations are bound to empty Optionals.
 */
package com.taldezo.iam.apipolicyservice.app.infrastructure.factory;

import com.taldezo.iam.apipolicyservice.app.infrastructure.Configuration;
import com.taldezo.iam.apipolicyservice.application.configuration.ApiPolicyServiceAppConfig;
import com.taldezo.iam.common.application.configuration.RestConfigSpec;
import com.taldezo.iam.common.application.configuration.gateway.AirlockMicrogatewayConfig;
import com.taldezo.iam.core.application.configuration.waf.AirlockGatewayConfig;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.TypeLiteral;
import com.google.inject.servlet.RequestScoped;

import java.util.Optional;

/**
 * Contains dependency injection configuration for an {@link ApiPolicyServiceAppConfig} instance.
 * <p>
 * The configuration depends on the servlet request and thus can only be provided
 * once the request has been received.
 */
public final class ApiPolicyServiceAppConfigModule extends PrivateModule {

    @Provides
    @RequestScoped
    @Exposed
    ApiPolicyServiceAppConfig provideApiPolicyServiceAppConfig(
            final ConfigurationContext context) {
        return Configuration.getInstance().getApiPolicyServiceAppConfig(context);
    }

    @Provides
    @RequestScoped
    @Exposed
    Optional<RestConfigSpec> provideOptionalApiPolicyServiceAppConfig(
            final ConfigurationContext context) {
        // Optional.of throws NullPointerException if the lookup returns null, for example before
        // any activation or when no default context is configured.
        return Optional.of(Configuration.getInstance().getApiPolicyServiceAppConfig(context));
    }

    @Override
    protected void configure() {
        // The empty Optionals are exposed so that injectors outside this private module can
        // resolve them.
        bind(new TypeLiteral<Optional<AirlockGatewayConfig>>() {
        }).toInstance(Optional.empty());
        expose(new TypeLiteral<Optional<AirlockGatewayConfig>>() {
        });
        bind(new TypeLiteral<Optional<AirlockMicrogatewayConfig>>() {
        }).toInstance(Optional.empty());
        expose(new TypeLiteral<Optional<AirlockMicrogatewayConfig>>() {
        });
    }
}
