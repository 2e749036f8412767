package com.taldezo.iam.flow.domain.model.event;

/**
 * Marker interface for state machine flow events.
 */
public interface StateMachineFlowEvent {
}
