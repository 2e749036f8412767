/*
 * Creates FlowStateWithStep instances, giving each a unique string ID from a counter owned by this
 * factory.
 */
package com.taldezo.iam.flow.domain.model.statemachine.runtime;

import com.taldezo.iam.flow.api.application.configuration.step.FlowStepConfig;
import com.taldezo.iam.flow.api.domain.model.step.FlowStep;
import com.taldezo.iam.flow.domain.model.statemachine.FlowState;

import jakarta.inject.Provider;

import java.util.concurrent.atomic.AtomicInteger;

public final class FlowStateFactory {

    private final AtomicInteger id = new AtomicInteger(0);

    public FlowState flowState(Provider<FlowStep> step, FlowStepConfig config) {
        return new FlowStateWithStep(
                nextId(),
                step,
                config);
    }

    private String nextId() {
        // The atomic increment keeps IDs unique across threads; the first call returns "1" and the
        // second "2".
        return Integer.toString(id.incrementAndGet());
    }
}
