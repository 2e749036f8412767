/*
 * Builds a FlowInformation snapshot from the current user session. The multi-flow session supplies
 * the current flow id and type, and the current flow session's last step result supplies the next
 * action. Both are read through the same session provider, and an empty Optional is returned
 * unless the multi-flow session and a next action are both present.
 */
package com.taldezo.iam.login.rest.application.service;

import com.taldezo.iam.flow.api.domain.model.flow.FlowId;
import com.taldezo.iam.flow.api.domain.model.step.StepAction;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.flow.domain.model.FlowInformation;
import com.taldezo.iam.flow.domain.model.session.InternalFlowSession;
import com.taldezo.iam.flow.domain.model.session.MultiFlowSession;
import com.taldezo.iam.flow.shared.application.service.FlowInformationService;
import com.taldezo.iam.flow.shared.domain.model.session.MultiFlowCapableUserSession;
import com.taldezo.iam.flow.types.api.domain.model.session.MultiFlowType;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;

public final class FlowInformationServiceImpl implements FlowInformationService {

	/**
	 * Held as a Provider rather than a session, so each get() call resolves the session in effect
	 * at that moment.
	 */
	private final Provider<MultiFlowCapableUserSession> userSession;

	@Inject
	public FlowInformationServiceImpl(Provider<MultiFlowCapableUserSession> userSession) {
		this.userSession = userSession;
	}

	@Override
	public Optional<FlowInformation> getFlowInformation() {
		Optional<MultiFlowSession> multiFlowSession = userSession.get().getMultiFlowSession();
		if (multiFlowSession.isEmpty()) {
			return Optional.empty();
		}

		// A multi-flow session without a pending next action also yields empty, for example when
		// there is no last result or it carries no next action.
		Optional<StepAction> nextStep = getNextAction();
		if (nextStep.isPresent()) {
			FlowId flowId = multiFlowSession.get().getCurrentFlowId();
			MultiFlowType flowType = multiFlowSession.get().getType();
			return Optional.of(new FlowInformation(flowId, flowType, nextStep.get()));
		}
		return Optional.empty();
	}

	/**
	 * Any link can be empty: no current flow session, no last result, or a result with no next
	 * action. Each flatMap turns that case into an empty Optional.
	 */
	private Optional<StepAction> getNextAction() {
		return userSession.get().getCurrentFlowSession()
				.flatMap(InternalFlowSession::lastResult)
				.flatMap(StepResult::nextAction);
	}

}
