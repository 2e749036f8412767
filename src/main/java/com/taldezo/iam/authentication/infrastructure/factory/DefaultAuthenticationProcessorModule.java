/*
 * Exposes the settings of the default authentication flow processor, built from the
 * DefaultAuthenticationProcessorConfig this module is registered for.
 */
package com.taldezo.iam.authentication.infrastructure.factory;

import com.taldezo.iam.authentication.application.configuration.processor.DefaultAuthenticationProcessorConfig;
import com.taldezo.iam.authentication.domain.model.processor.AuthenticationFlowProcessor;
import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

/**
 * Provides the settings of the default authentication flow processor.
 */
@ModuleForConfig(DefaultAuthenticationProcessorConfig.class)
public final class DefaultAuthenticationProcessorModule extends PrivateModule {

    @Provides
    @Exposed
    AuthenticationFlowProcessor.AuthenticationFlowProcessorSettings provideAuthenticationFlowProcessorSettings(
            final DefaultAuthenticationProcessorConfig config) {
        // Only the update-login-statistics flag reaches the processor; the provider is unscoped,
        // so each injection builds a new settings object.
        return new AuthenticationFlowProcessor.AuthenticationFlowProcessorSettings(config.isUpdateLoginStatistics());
    }

    @Override
    protected void configure() {
        // nothing to bind
    }
}
