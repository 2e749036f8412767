/*
 * Implements the state machine serializer contract by refusing both directions: each call throws
 * UnsupportedOperationException, so this variant suits deployments where flows are never
 * serialized to or restored from strings.
 */
package com.taldezo.iam.flow.infrastructure.serialization;

import com.taldezo.iam.flow.domain.model.session.InternalFlowSession;
import com.taldezo.iam.flow.domain.model.statemachine.FlowStateMachine;

public final class NoStateMachineSerializer implements StateMachineSerializer {

    @Override
    public String serializeStateMachine(FlowStateMachine stateMachine) {
        throw new UnsupportedOperationException("No state machine serialization in this REST application");
    }

    @Override
    public FlowStateMachine deserializeStateMachine(String serialized, InternalFlowSession flowSession) {
        throw new UnsupportedOperationException("No state machine serialization in this REST application");
    }
}
