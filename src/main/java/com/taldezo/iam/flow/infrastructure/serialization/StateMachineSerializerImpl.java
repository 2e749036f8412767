/*
 * Converts flow state machines to and from Base64 strings by combining the persistence helper with
 * the encoding methods of SerializedStateMachineContext. Serializing persists the machine's
 * context and then encodes the bytes. Deserializing first builds an empty machine for the given
 * session and flow manager, then restores the decoded context into it.
 */
package com.taldezo.iam.flow.infrastructure.serialization;

import com.taldezo.iam.flow.domain.model.session.InternalFlowSession;
import com.taldezo.iam.flow.domain.model.statemachine.FlowStateMachine;
import com.taldezo.iam.flow.domain.model.statemachine.FlowStateMachineFactory;
import com.taldezo.iam.flow.domain.service.MultiFlowManager;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

@SuppressWarnings({"CdiInjectionPointsInspection", "unused"})
public final class StateMachineSerializerImpl implements StateMachineSerializer {

    /**
     * State machine persistence
     */
    private final Provider<StateMachineRestore> stateMachineRestore;

    /**
     * Factory to create state machines
     */
    private final Provider<FlowStateMachineFactory> stateMachineFactory;

    /**
     * The flow manager
     */
    private final Provider<MultiFlowManager> multiFlowManager;


    @Inject
    public StateMachineSerializerImpl(
            Provider<StateMachineRestore> stateMachineRestore,
            Provider<FlowStateMachineFactory> stateMachineFactory,
            Provider<MultiFlowManager> multiFlowManager) {
        this.stateMachineRestore = stateMachineRestore;
        this.stateMachineFactory = stateMachineFactory;
        this.multiFlowManager = multiFlowManager;
    }

    @Override
    public String serializeStateMachine(FlowStateMachine stateMachine) {
        return this.stateMachineRestore.get().serializedStateMachineContext(stateMachine).getEncoded();
    }

    @Override
    public FlowStateMachine deserializeStateMachine(String serialized, InternalFlowSession flowSession) {
        // The machine must exist before restoring, because restoration fills an already built
        // machine rather than creating one.
        FlowStateMachine stateMachine =
                this.stateMachineFactory.get().createEmptyStateMachine(flowSession, this.multiFlowManager.get());
        this.stateMachineRestore.get().initializeStateMachineFromContext(stateMachine,
                SerializedStateMachineContext.fromEncoded(serialized));
        return stateMachine;
    }
}
