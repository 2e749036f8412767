package com.taldezo.iam.flow.types.api.application.configuration.step;

import com.taldezo.iam.flow.api.application.configuration.step.FlowStepConfig;

/**
 * Steps with that config should be prepared for usage in authentication flows requiring a user context by using a before_enter hook
 * reacting on an {@link ObtainUserContextEvent}.
 */
public interface StepConfigForAuthenticationFlows extends FlowStepConfig {
}
