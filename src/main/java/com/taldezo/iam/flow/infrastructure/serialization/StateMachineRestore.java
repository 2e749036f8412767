/*
 * Saves and restores the Spring state machine behind a flow state machine, timing each direction
 * and logging the duration at debug level. Both directions unwrap the flow machine, get a
 * persister from the injected provider, and wrap any exception in a FailureException. Saving
 * creates a fresh holder that the persister fills, while restoring pushes a holder's context into
 * a machine the caller already built.
 */
package com.taldezo.iam.flow.infrastructure.serialization;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.domain.model.event.StateMachineFlowEvent;
import com.taldezo.iam.flow.domain.model.statemachine.FlowState;
import com.taldezo.iam.flow.domain.model.statemachine.FlowStateMachine;
import com.taldezo.iam.flow.domain.model.statemachine.spring.SpringFlowStateMachine;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import org.apache.commons.lang3.time.StopWatch;
import org.springframework.statemachine.StateMachine;
import org.springframework.statemachine.persist.StateMachinePersister;

@SuppressWarnings({"CdiInjectionPointsInspection", "SpringFacetCodeInspection"})
public final class StateMachineRestore {
    private static final ELogger LOG = ELoggerFactory.getLogger(StateMachineRestore.class);

    // The provider is resolved on every persist and restore call, not once at construction.
    private final Provider<StateMachinePersister<FlowState, StateMachineFlowEvent, SerializedStateMachineContext>> persister;

    @Inject
    public StateMachineRestore(
            Provider<StateMachinePersister<FlowState, StateMachineFlowEvent, SerializedStateMachineContext>> persister) {
        this.persister = persister;
    }

    public SerializedStateMachineContext serializedStateMachineContext(FlowStateMachine stateMachine) {
        StopWatch watch = StopWatch.createStarted();
        StateMachine<FlowState, StateMachineFlowEvent> springStateMachine = toSpringStateMachine(stateMachine);
        SerializedStateMachineContext serializedContext = applyPersist(springStateMachine);
        LOG.debug("State machine successfully persisted in " + LogUtil.formatNanos(watch.getNanoTime()));
        return serializedContext;
    }

    public void initializeStateMachineFromContext(FlowStateMachine stateMachine,
            SerializedStateMachineContext serialized) {
        StopWatch watch = StopWatch.createStarted();
        applyRestore(stateMachine, serialized);
        LOG.debug("State machine successfully restored in " + LogUtil.formatNanos(watch.getNanoTime()));
    }

    private SerializedStateMachineContext applyPersist(StateMachine<FlowState, StateMachineFlowEvent> stateMachine) {
        try {
            SerializedStateMachineContext serialized = new SerializedStateMachineContext();
            // The persister takes the machine's current context and writes it into the new holder
            // through the configured persist implementation.
            persister.get().persist(stateMachine, serialized);
            return serialized;
        } catch (Exception e) {
            throw new FailureException("Could not save the statemachine", e);
        }
    }

    private void applyRestore(FlowStateMachine stateMachine, SerializedStateMachineContext serialized) {
        try {
            // Restoring overwrites the given machine's state in place, so the caller keeps using
            // the same FlowStateMachine object afterwards.
            persister.get().restore(toSpringStateMachine(stateMachine), serialized);
        } catch (Exception e) {
            throw new FailureException("Could not restore the statemachine", e);
        }
    }

    private static StateMachine<FlowState, StateMachineFlowEvent> toSpringStateMachine(FlowStateMachine stateMachine) {
        // Only SpringFlowStateMachine instances can be handled, and any other FlowStateMachine
        // fails here with a ClassCastException.
        SpringFlowStateMachine fsm = ((SpringFlowStateMachine)stateMachine);
        return fsm.getStateMachine();
    }
}
