/*
 * Fulfilled when the configured StepId appears among the activated steps held in the flow's
 * DynamicStepActivationState attribute. The attribute repository is reached through a Provider on
 * each evaluation, so the same instance sees activations recorded later in the flow.
 */
package com.taldezo.iam.flow.domain.model.selection.condition;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.flow.api.domain.model.session.FlowAttributeRepository;
import com.taldezo.iam.flow.api.domain.model.step.FlowCondition;
import com.taldezo.iam.flow.api.domain.model.step.StepId;
import com.taldezo.iam.flow.application.configuration.selection.condition.StepActivationConditionConfig;
import com.taldezo.iam.flow.domain.model.dynamicactivation.DynamicStepActivationState;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

@LogicForConfig(StepActivationConditionConfig.class)
public class StepActivationFlowCondition implements FlowCondition {

    private final StepId stepId;
    private final Provider<FlowAttributeRepository> attributes;

    @Inject
    public StepActivationFlowCondition(StepId stepId, Provider<FlowAttributeRepository> attributes) {
        this.stepId = stepId;
        this.attributes = attributes;
    }

    @Override
    public boolean isFulfilled() {
        return getStepActivationState().getActivatedSteps().contains(stepId);
    }

    /**
     * Reads the state from the flow attributes; when none is stored, a new
     * DynamicStepActivationState from its no-argument constructor is used instead, so the
     * attribute does not have to exist before evaluation. That new instance is only returned, not
     * saved to the repository.
     */
    private DynamicStepActivationState getStepActivationState() {
        return attributes.get().tryGetAttribute(DynamicStepActivationState.class)
                .orElseGet(DynamicStepActivationState::new);
    }

    @Override
    public String displayName() {
        // The step id is quoted by LogUtil, giving a line like Is Step followed by the quoted id
        // and activated.
        return "Is Step " + LogUtil.quote(stepId) + " activated";
    }

}
