/*
 * Guice private module that exposes the StepId configured in StepActivationConditionConfig; all of
 * it comes from the @Provides method.
 */
package com.taldezo.iam.flow.shared.infrastructure.factory;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.flow.api.domain.model.step.StepId;
import com.taldezo.iam.flow.application.configuration.selection.condition.StepActivationConditionConfig;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

/**
 * These module is used to provide a StepId for StepActivationCondition
 */
@ModuleForConfig(StepActivationConditionConfig.class)
public class StepActivationFlowConditionModule extends PrivateModule {

  @Exposed
  @Provides
  StepId provideStepId(StepActivationConditionConfig config) {
    // The config holds a wrapper around the id; getId unwraps it to the StepId itself.
    return config.getStepId().getId();
  }

  @Override
  protected void configure() {
  }

}
