/*
 * Evaluates an injected condition when initialized and, if it holds, raises the configured red
 * flag on the current flow session. The step succeeds either way, so it only records the flag and
 * never stops the flow by itself.
 */
package com.taldezo.iam.flow.shared.domain.model.step;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.flow.api.domain.model.session.FlowSession;
import com.taldezo.iam.flow.api.domain.model.step.FlowCondition;
import com.taldezo.iam.flow.api.domain.model.step.FlowStep;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.flow.shared.application.configuration.step.RedFlagRaisingStepConfig;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

/**
 * The {@link RedFlagRaisingStep} raises the configured red flag in the current {@link FlowSession} if its condition is fulfilled.
 */
@LogicForConfig(RedFlagRaisingStepConfig.class)
public class RedFlagRaisingStep implements FlowStep {

    private final Provider<FlowSession> flowSession;
    private final Provider<FlowCondition> condition;
    private final RedFlagRaisingStepConfig config;

    @Inject
    public RedFlagRaisingStep(Provider<FlowSession> flowSession, Provider<FlowCondition> condition, RedFlagRaisingStepConfig config) {
        this.flowSession = flowSession;
        this.condition = condition;
        this.config = config;
    }

    @Override
    public StepResult initialize() {
        // Condition and session come from providers at initialization, so they reflect the flow
        // state at that point and not at construction.
        if (condition.get().isFulfilled()) {
            // The configured flag is converted to a domain red flag here; when the condition is
            // false the session is left unchanged.
            flowSession.get().raiseRedFlag(config.getRedFlag().toRedFlag());
        }
        return stepResultFactory().success().build();
    }

    @Override
    public String getDescription() {
        return "Red Flag Raising Step";
    }
}
