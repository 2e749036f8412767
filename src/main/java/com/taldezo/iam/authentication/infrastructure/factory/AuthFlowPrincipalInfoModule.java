/*
 * Chooses who the current principal is, in a fixed order: an authenticated user from the session,
 * then a tentative identity from the flow session manager, then the tentative flow user ID, and
 * finally an unknown identity.
 */
package com.taldezo.iam.authentication.infrastructure.factory;

import com.taldezo.iam.common.domain.model.user.PrincipalInfo;
import com.taldezo.iam.common.domain.model.user.PrincipalInfoImpl;
import com.taldezo.iam.flow.domain.model.session.FlowSessionManager;
import com.taldezo.iam.flow.shared.api.domain.model.session.UserSession;
import com.taldezo.iam.flow.shared.domain.model.user.TentativeFlowUserId;
import com.taldezo.iam.flow.shared.infrastructure.factor.PrincipalInfoFactory;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.Optional;

/**
 * Provides principal info based on the user session, the possibly existing flow user ID and/or the tentative user identity persisted by the current flow if any.
 */
public final class AuthFlowPrincipalInfoModule extends PrivateModule {
	@Override
	protected void configure() {
	}

	@Exposed
	@Provides
	PrincipalInfo providePrincipalInfo(Optional<UserSession> userSession, FlowSessionManager flowSessionManager,
			TentativeFlowUserId tentativeFlowUserId) {
		// With a session and a user ID, the result is authenticated. With a session but no user
		// ID, the flow sessions are tried next. If both give nothing, or there is no session at
		// all, the tentative flow user ID is used before falling back to unknown.
		return userSession
				.<PrincipalInfo>flatMap(session -> session.userId()
						.map(PrincipalInfoImpl::forAuthenticatedIdentity)
						.or(() -> PrincipalInfoFactory.createInfoForTentativeId(flowSessionManager)))
				.or(() -> tentativeFlowUserId.getUserIdentity()
						.map(PrincipalInfoImpl::forTentativeIdentity))
				.orElseGet(PrincipalInfoImpl::forUnknownIdentity);
	}
}
