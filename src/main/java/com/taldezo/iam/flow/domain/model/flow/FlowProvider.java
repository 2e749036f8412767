/*
 * Hands callers the flow for the current session, preparing and starting one when needed.
 * getCurrentOrStartNew first gets or prepares the flow session, then starts it if not yet started,
 * and only then asks the injected Flow provider for an instance. Any of the declared exceptions
 * can escape from this sequence.
 */
package com.taldezo.iam.flow.domain.model.flow;

import com.taldezo.iam.flow.api.domain.model.flow.Flow;
import com.taldezo.iam.flow.domain.model.session.FlowSessionRepository;
import com.taldezo.iam.flow.domain.model.session.NoFlowToContinueException;
import com.taldezo.iam.flow.domain.service.MultiFlowManager;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.inject.Provider;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor(onConstructor = @__(@SuppressFBWarnings(justification = "generated code")))
public final class FlowProvider {
	private final FlowSessionRepository flowSessionRepository;
	private final MultiFlowManager multiFlowManager;
	private final Provider<Flow> flowProvider;

	public Flow getCurrentOrStartNew() throws NoFlowStartedException, NoFlowToContinueException, ExclusiveRightToOperateOnUserException {
		flowSessionRepository.getCurrentOrPrepareFirstFlowSession();
		multiFlowManager.startFlowSessionIfNotYetStarted();
		return flowProvider.get();
	}
}
