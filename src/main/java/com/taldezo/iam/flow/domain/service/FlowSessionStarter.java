/*
 * Starts a flow session that has not yet been started. It builds an empty state machine for the
 * session, marks the session started, publishes the machine to a holder, and then starts the
 * machine. The factory and the holder are looked up through providers at call time rather than at
 * construction.
 */
package com.taldezo.iam.flow.domain.service;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.domain.model.session.FlowSessionStatus;
import com.taldezo.iam.flow.domain.model.session.InternalFlowSession;
import com.taldezo.iam.flow.domain.model.session.StateMachineHolder;
import com.taldezo.iam.flow.domain.model.statemachine.FlowStateMachine;
import com.taldezo.iam.flow.domain.model.statemachine.FlowStateMachineFactory;
import com.google.common.base.Preconditions;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

public class FlowSessionStarter {

    private static final ELogger LOG = ELoggerFactory.getLogger(FlowSessionStarter.class);

    private final Provider<FlowStateMachineFactory> stateMachineFactory;
    private final Provider<StateMachineHolder> stateMachineHolder;

    @Inject
    public FlowSessionStarter(Provider<FlowStateMachineFactory> stateMachineFactory, Provider<StateMachineHolder> stateMachineHolder) {
        this.stateMachineFactory = stateMachineFactory;
        this.stateMachineHolder = stateMachineHolder;
    }

    public void startFlowSession(InternalFlowSession flowSession, MultiFlowManager multiFlowManager) {
        // The session's status must be before STARTED, or this throws IllegalArgumentException, so
        // a session cannot be started twice.
        Preconditions.checkArgument(flowSession.getStatus().isBefore(FlowSessionStatus.STARTED),
                "Flow session is not expected to have been started at this point.");

        FlowStateMachine stateMachine = stateMachineFactory.get().createEmptyStateMachine(flowSession, multiFlowManager);

        LOG.debug("Initiating flow...");
        flowSession.start();

        // The holder gets a supplier that wraps this already-built machine, so later lookups
        // return the same instance. It is registered before stateMachine.start(), so the machine
        // is already in the holder while it starts.
        stateMachineHolder.get().setStateMachine(() -> stateMachine);

        LOG.debug("Starting state machine...");
        stateMachine.start();
        // This is checked after the machine starts: the status must no longer be before STARTED,
        // or this throws IllegalStateException.
        Preconditions.checkState(!flowSession.getStatus().isBefore(FlowSessionStatus.STARTED),
                "Flow session is expected to have been started at this point.");
    }
}
