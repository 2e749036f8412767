package com.taldezo.iam.flow.shared.domain.model.session;

import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.flow.domain.model.session.InternalFlowSession;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.function.Predicate;

/**
 * Implementation of {@link FlowHistory}.
 */
public final class FlowHistoryImpl implements FlowHistory {

	/**
	 * Providers resolve the current sessions on every call, not once at construction.
	 */
	private final Provider<InternalFlowSession> session;
	private final Provider<MultiFlowCapableUserSession> userSession;

	@Inject
	public FlowHistoryImpl(Provider<InternalFlowSession> session,
						   Provider<MultiFlowCapableUserSession> userSession) {
		this.session = session;
		this.userSession = userSession;
	}

	@Override
	public boolean isCurrentStepFirstInteractiveStep() {
		// at least one flow has already been completed in this multi-flow session
		if (userSession.get().getMultiFlowSession().filter(session -> session.getNumFlowsCompleted() > 0).isPresent()) {
			return false;
		}

		@SuppressWarnings("all")
		final long numberOfResults =
			session.get().getStepResultHistory().stream()
				   // leaving steps are not counted
				   .filter(Predicate.not(StepResult::isLeavingStep))
				   // failed results are not counted
				   .filter(Predicate.not(StepResult::isFailure))
				   // results without a next action are not counted
				   .filter(result -> result.nextAction().isPresent())
				   .count();

		// Exactly one counted result means the current step's result is the only interactive one;
		// zero or several give false.
		return numberOfResults == 1;
	}

}
