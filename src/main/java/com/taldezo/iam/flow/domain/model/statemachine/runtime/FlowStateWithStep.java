/*
 * Flow state that holds a configured step, with its identity defined by its ID alone.
 */
package com.taldezo.iam.flow.domain.model.statemachine.runtime;

import com.taldezo.iam.flow.api.application.configuration.step.FlowStepConfig;
import com.taldezo.iam.flow.api.domain.model.step.FlowStep;
import com.taldezo.iam.flow.api.domain.model.step.FlowStepConfigId;
import com.taldezo.iam.flow.domain.model.statemachine.FlowState;

import jakarta.inject.Provider;

import java.util.Optional;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

/**
 * Equality and toString use only id; the constructor takes id, step and stepConfig in that order
 * and rejects null for each.
 */
@SuppressWarnings("java:S1068")
@RequiredArgsConstructor
@NoArgsConstructor(force = true)
@ToString(onlyExplicitlyIncluded = true)
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public final class FlowStateWithStep implements FlowState {

    @NonNull
    @Getter
    @EqualsAndHashCode.Include
    @ToString.Include
    private String id;

    /**
     * Step and config are transient, so serialization keeps only the id.
     */
    @NonNull
    private transient Provider<FlowStep> step;

    @NonNull
    private transient FlowStepConfig stepConfig;

    @Override
    public boolean hasStep() {
        return true;
    }

    @Override
    public FlowStepConfigId getConfigId() {
        return stepConfig.getConfigId();
    }

    @Override
    public Optional<FlowStepConfig> getStepConfig() {
        return Optional.of(stepConfig);
    }

    @Override
    public Optional<FlowStep> getStep() {
        // The provider is asked on every call, so the step is not cached here.
        return Optional.of(step.get());
    }
}
