/*
 * Adapts the binary context serializer to the Spring State Machine persist contract, so a
 * persister can move a flow state machine context into and out of a SerializedStateMachineContext
 * holder. Writing stores the serialized bytes on the holder, and reading turns the holder's bytes
 * back into a context.
 */
package com.taldezo.iam.flow.infrastructure.serialization;

import com.taldezo.iam.flow.domain.model.event.StateMachineFlowEvent;
import com.taldezo.iam.flow.domain.model.statemachine.FlowState;

import jakarta.inject.Inject;

import org.springframework.statemachine.StateMachineContext;
import org.springframework.statemachine.StateMachinePersist;

/**
 * Helper wrapper class around the serializer.
 */
@SuppressWarnings("SpringFacetCodeInspection")
public final class FlowStateMachinePersist implements
        StateMachinePersist<FlowState, StateMachineFlowEvent, SerializedStateMachineContext> {

    /**
     * Binary serializer.
     */
    private final StateMachineContextSerializer serializer;

    @Inject
    public FlowStateMachinePersist(StateMachineContextSerializer serializer) {
        this.serializer = serializer;
    }

    @Override
    public void write(StateMachineContext<FlowState, StateMachineFlowEvent> context, SerializedStateMachineContext state) {
        // This replaces any bytes already on the holder, and nothing is returned because the
        // result lives on the caller's holder object.
        state.setData(serializer.toByteArray(context));
    }

    @Override
    public StateMachineContext<FlowState, StateMachineFlowEvent> read(SerializedStateMachineContext state) {
        return serializer.toStateMachineContext(state.getData());
    }
}
