package com.taldezo.iam.flow.types.api.application.configuration.step;

import com.taldezo.iam.flow.api.application.configuration.step.FlowStepConfig;

/**
 * Steps with this config can be used in technical client registration flows.
 */
public interface StepConfigForTechClientRegFlows extends FlowStepConfig {
}
