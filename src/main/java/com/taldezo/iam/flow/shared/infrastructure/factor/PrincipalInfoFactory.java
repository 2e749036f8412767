/*
 * Builds a tentative PrincipalInfo from the user identity held by the current flow session, if
 * there is one. The result is empty when there is no current flow session or that session has no
 * user identity.
 */
package com.taldezo.iam.flow.shared.infrastructure.factor;

import com.taldezo.iam.common.domain.model.user.PrincipalInfo;
import com.taldezo.iam.common.domain.model.user.PrincipalInfoImpl;
import com.taldezo.iam.flow.domain.model.session.FlowSessionManager;
import com.taldezo.iam.flow.shared.api.domain.model.session.UserDependentFlowSession;

import java.util.Optional;

public final class PrincipalInfoFactory {
	public static Optional<PrincipalInfo> createInfoForTentativeId(FlowSessionManager flowManager) {
		// The current flow session must be a UserDependentFlowSession; any other session type
		// fails the cast with a ClassCastException instead of giving an empty result.
		return flowManager.getCurrentFlowSession()
				.map(fs -> (UserDependentFlowSession) fs)
				.flatMap(UserDependentFlowSession::getUserIdentity)
				.map(PrincipalInfoImpl::forTentativeIdentity);
	}

	private PrincipalInfoFactory() {}
}
