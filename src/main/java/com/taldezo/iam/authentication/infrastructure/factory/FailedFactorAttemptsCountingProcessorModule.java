/*
 * Builds the exposed counting settings for the failed-factor-attempts processor by merging one
 * flag from the processor's own config with one from the surrounding authentication flow config.
 * The flow config is injected as a generic FlowConfig and narrowed by a private cast provider, so
 * only the settings leave this module.
 */
package com.taldezo.iam.authentication.infrastructure.factory;

import com.taldezo.iam.authentication.application.configuration.AuthenticationFlowConfigSpec;
import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.flow.application.configuration.FlowConfig;
import com.taldezo.iam.flow.shared.application.configuration.processor.FailedFactorAttemptsProcessorConfig;
import com.taldezo.iam.flow.shared.domain.model.processor.FailedFactorAttemptsCountingProcessor;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

/**
 * {@link PrivateModule} for logical function of
 * {@link FailedFactorAttemptsProcessorConfig}.
 */
@ModuleForConfig(FailedFactorAttemptsProcessorConfig.class)
public class FailedFactorAttemptsCountingProcessorModule extends PrivateModule {

    @Provides
    @Exposed
    FailedFactorAttemptsCountingProcessor.FailedFactorAttemptsCountingSettings provideFailedFactorAttemptsCountingSettings(FailedFactorAttemptsProcessorConfig
            processorConfig, AuthenticationFlowConfigSpec flowConfig) {
        // strictCounting comes from the processor config and addRemainingAttemptsInfo from the
        // flow config; both configs must be bound when the settings are requested.
        return FailedFactorAttemptsCountingProcessor.FailedFactorAttemptsCountingSettings
                .builder()
                .strictCounting(processorConfig.isStrictCounting())
                .addRemainingAttemptsInfo(flowConfig.isAddRemainingAttemptsInfo())
                .build();
    }

    @Provides
    AuthenticationFlowConfigSpec provideAuthenticationFlowConfig(FlowConfig flowConfig) {
        // Plain downcast: if the bound FlowConfig is not an AuthenticationFlowConfigSpec,
        // providing it throws a ClassCastException.
        return (AuthenticationFlowConfigSpec) flowConfig;
    }

    @SuppressWarnings("squid:S1186")
    @Override
    protected void configure() {
        // bind/expose in private module
    }
}
