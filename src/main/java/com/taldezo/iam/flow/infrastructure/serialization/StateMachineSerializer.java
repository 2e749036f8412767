package com.taldezo.iam.flow.infrastructure.serialization;

import com.taldezo.iam.flow.domain.model.session.InternalFlowSession;
import com.taldezo.iam.flow.domain.model.statemachine.FlowStateMachine;

public interface StateMachineSerializer {

    /**
     * Returns a string form of the machine, meant to be passed back to deserializeStateMachine.
     */
    String serializeStateMachine(FlowStateMachine stateMachine);

    /**
     * Restore a flow statemachine for the given flow session.
     *
     * @param serialized    persisted flow statemachine
     * @param flowSession   flow session to attach the statemachine to
     */
    FlowStateMachine deserializeStateMachine(String serialized, InternalFlowSession flowSession);
}
