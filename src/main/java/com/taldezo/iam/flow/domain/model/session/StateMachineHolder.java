/*
 * Stores and returns a supplier of a FlowStateMachine, so the machine can be produced on demand;
 * the getter's Optional allows none to be held.
 */
package com.taldezo.iam.flow.domain.model.session;

import com.taldezo.iam.flow.domain.model.statemachine.FlowStateMachine;

import java.util.Optional;
import java.util.function.Supplier;

public interface StateMachineHolder {

	Optional<Supplier<FlowStateMachine>> getStateMachine();

	void setStateMachine(Supplier<FlowStateMachine> stateMachine);

}
