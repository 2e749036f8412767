package com.taldezo.iam.flow.shared.infrastructure.factory;

import com.taldezo.iam.flow.shared.api.domain.model.session.UserSession;
import com.taldezo.iam.flow.shared.domain.model.session.FlowBasedIamSession;
import com.taldezo.iam.flow.shared.domain.model.session.MultiFlowCapableUserSession;
import com.taldezo.iam.flow.shared.domain.model.session.UserSessionImpl;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import java.util.Optional;

/**
 * Provides the {@link MultiFlowCapableUserSession} instance of the current session.
 * <p>
 * The session object is turned into a request scoped one and is used everywhere from this point on.
 */
public final class UserSessionModule extends PrivateModule {

	@Override
	protected void configure() {
		// Both interfaces resolve to one request-scoped UserSessionImpl, which is taken from the
		// current IAM session.
		bind(MultiFlowCapableUserSession.class).to(UserSessionImpl.class).in(RequestScoped.class);
		bind(UserSession.class).to(UserSessionImpl.class).in(RequestScoped.class);
		expose(MultiFlowCapableUserSession.class);
		expose(UserSession.class);
	}

	@Provides
	@RequestScoped
	UserSessionImpl provideUserSessionImpl(FlowBasedIamSession session) {
		return session.getUserSession();
	}

	@Exposed
	@Provides
	Optional<UserSession> provideOptionalUserSession(FlowBasedIamSession session) {
		// Empty unless the session lock is held. The UserSession binding above reads the user
		// session without this check.
		if (session.isLockAcquired()) {
			return Optional.of(session.getUserSession());
		}
		else {
			return Optional.empty();
		}
	}

}
