package com.taldezo.iam.publicselfservice.infrastructure.factory.shared;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.flow.shared.application.configuration.processor.FailedFactorAttemptsProcessorConfig;
import com.taldezo.iam.flow.shared.domain.model.processor.FailedFactorAttemptsCountingProcessor;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

@ModuleForConfig(FailedFactorAttemptsProcessorConfig.class)
public class FailedFactorAttemptsCountingProcessorModule extends PrivateModule {
  @Provides
  @Exposed
  FailedFactorAttemptsCountingProcessor.FailedFactorAttemptsCountingSettings provideFailedFactorAttemptsCountingSettings(FailedFactorAttemptsProcessorConfig processorConfig) {
    // strictCounting follows the config, while remaining-attempts info is always turned off
    // regardless of config.
    return FailedFactorAttemptsCountingProcessor.FailedFactorAttemptsCountingSettings.builder()
        .strictCounting(processorConfig.isStrictCounting())
        .addRemainingAttemptsInfo(false)
        .build();
  }

  @Override
  protected void configure() {

  }
}
