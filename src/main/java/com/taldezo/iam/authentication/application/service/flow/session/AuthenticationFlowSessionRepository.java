/*
 * Supplies the flow session for the authentication-and-authorization multi-flow. It returns the
 * multi-flow manager's current session when one exists; otherwise it builds a new multi-flow
 * session for a target application, runs the flow-start check, and has the manager prepare the
 * first flow session. Dependencies are held as Providers and resolved on each call. Both public
 * lookups are synchronized on the instance, so on one instance the check for a current session and
 * the creation of a new one are not interleaved.
 */
package com.taldezo.iam.authentication.application.service.flow.session;

import com.taldezo.iam.authentication.domain.model.targetapp.TargetApplication;
import com.taldezo.iam.flow.api.domain.model.flow.FlowId;
import com.taldezo.iam.flow.api.domain.model.session.FlowSession;
import com.taldezo.iam.flow.application.service.session.FlowContinuationChecker;
import com.taldezo.iam.flow.domain.model.session.FlowSessionRepository;
import com.taldezo.iam.flow.domain.model.session.GenericMultiFlowSession;
import com.taldezo.iam.flow.domain.model.session.InternalFlowSession;
import com.taldezo.iam.flow.domain.model.session.MultiFlowSession;
import com.taldezo.iam.flow.domain.service.MultiFlowManager;
import com.taldezo.iam.flow.types.api.domain.model.session.KnownMultiFlowType;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import lombok.Builder;

/**
 * Responsible for providing the proper {@link InternalFlowSession} in the Authentication scope of a {@link MultiFlowSession}.
 */
@Builder
public class AuthenticationFlowSessionRepository implements FlowSessionRepository {

	private final Provider<MultiFlowManager> multiFlowManager;
	private final Provider<TargetApplication> defaultApplication;
	private final Provider<FlowContinuationChecker> flowContinuationChecker;

	@Inject
	public AuthenticationFlowSessionRepository(
			Provider<MultiFlowManager> multiFlowManager,
			Provider<TargetApplication> defaultApplication,
			Provider<FlowContinuationChecker> flowContinuationChecker) {
		this.multiFlowManager = multiFlowManager;
		this.defaultApplication = defaultApplication;
		this.flowContinuationChecker = flowContinuationChecker;
	}

	@Override
	public synchronized FlowSession getCurrentOrPrepareFirstFlowSession() {
		// The no-argument variant always uses the injected default target application.
		TargetApplication targetApp = defaultApplication.get();
		return getCurrentOrPrepareFirstFlowSession(targetApp);
	}

	public synchronized InternalFlowSession getCurrentOrPrepareFirstFlowSession(TargetApplication targetApplication) {
		MultiFlowManager multiFlowManager = this.multiFlowManager.get();
		// The expected multi-flow type is declared to the manager before the current session is
		// read.
		multiFlowManager.expectMultiFlowType(KnownMultiFlowType.AUTHENTICATION_AND_AUTHORIZATION);
		if (multiFlowManager.getCurrentFlowSession().isPresent()) {
			return multiFlowManager.getCurrentFlowSession().get();
		}

		return prepareNewApplicationAccess(targetApplication);
	}

	private InternalFlowSession prepareNewApplicationAccess(TargetApplication targetApplication) {
		// The FlowId of the new multi-flow session is the target application's id, and the session
		// carries the hashes of all that application's flow configurations.
		MultiFlowSession multiFlowSession = GenericMultiFlowSession.createNewMultiFlowSession(
				new FlowId(targetApplication.getApplicationId().getApplicationId()),
				KnownMultiFlowType.AUTHENTICATION_AND_AUTHORIZATION,
				targetApplication.getAllFlowConfigHashes());

		// The check runs after the session object is built but before the manager prepares it, so
		// if the check ends by throwing, no first flow session is prepared.
		flowContinuationChecker.get().ensureFlowStartAllowed();

		return multiFlowManager.get().prepareFirstFlowSession(multiFlowSession);
	}
}
