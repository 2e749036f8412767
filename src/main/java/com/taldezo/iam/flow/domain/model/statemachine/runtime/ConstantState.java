/*
 * Fixed flow states for the start and the two outcomes of a flow; none holds a step or step
 * configuration, so hasStep is false and both optionals are empty.
 */
package com.taldezo.iam.flow.domain.model.statemachine.runtime;

import com.taldezo.iam.flow.api.application.configuration.step.FlowStepConfig;
import com.taldezo.iam.flow.api.domain.model.step.FlowStep;
import com.taldezo.iam.flow.api.domain.model.step.FlowStepConfigId;
import com.taldezo.iam.flow.domain.model.statemachine.FlowState;

import java.util.Optional;

public enum ConstantState implements FlowState {

    CREATED,
    SUCCEEDED,
    FAILED;

    @Override
    public String getId() {
        return this.name();
    }

    @Override
    public boolean hasStep() {
        return false;
    }

    @Override
    public FlowStepConfigId getConfigId() {
        // Derived from the hash of the constant's name, so each constant keeps the same config ID
        // across runs.
        return new FlowStepConfigId(this.name().hashCode());
    }

    @Override
    public Optional<FlowStepConfig> getStepConfig() {
        return Optional.empty();
    }

    @Override
    public Optional<FlowStep> getStep() {
        return Optional.empty();
    }
}
