/*
 * Supplies the settings for the failed-factor-attempts counting processor in transaction approval.
 * Strict counting is taken from FailedFactorAttemptsProcessorConfig.
 */
package com.taldezo.iam.transactionapproval.infrastructure.factory;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.flow.shared.application.configuration.processor.FailedFactorAttemptsProcessorConfig;
import com.taldezo.iam.flow.shared.domain.model.processor.FailedFactorAttemptsCountingProcessor;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

@ModuleForConfig(FailedFactorAttemptsProcessorConfig.class)
public class FailedFactorAttemptsCountingProcessorModule extends PrivateModule {

    /**
     * Remaining-attempts info is fixed to false whatever the config says; only strictCounting
     * comes from the processor config. The settings are built with the builder, so any other
     * fields keep their defaults.
     */
    @Provides
    @Exposed
    FailedFactorAttemptsCountingProcessor.FailedFactorAttemptsCountingSettings provideFailedFactorAttemptsCountingSettings(
            FailedFactorAttemptsProcessorConfig processorConfig) {
        return FailedFactorAttemptsCountingProcessor.FailedFactorAttemptsCountingSettings.builder()
                .strictCounting(processorConfig.isStrictCounting())
                .addRemainingAttemptsInfo(false)
                .build();
    }

    @Override
    protected void configure() {
    }

}
