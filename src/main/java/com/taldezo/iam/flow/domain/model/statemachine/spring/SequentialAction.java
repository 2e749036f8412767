/*
 * Composite action that runs a list of actions one after another with the same StateContext, in
 * the order they were added to the builder.
 */
package com.taldezo.iam.flow.domain.model.statemachine.spring;

import com.taldezo.iam.flow.domain.model.event.StateMachineFlowEvent;
import com.taldezo.iam.flow.domain.model.statemachine.FlowState;

import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Singular;

import org.springframework.statemachine.StateContext;
import org.springframework.statemachine.action.Action;

@Builder
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class SequentialAction implements Action<FlowState, StateMachineFlowEvent> {

	@Singular
	private List<Action<FlowState, StateMachineFlowEvent>> actions;

	@Override
	public void execute(StateContext<FlowState, StateMachineFlowEvent> context) {
		// An exception from one action propagates and skips the remaining ones. An empty list does
		// nothing.
		actions.stream()
				.forEachOrdered(action -> action.execute(context));
	}

}
