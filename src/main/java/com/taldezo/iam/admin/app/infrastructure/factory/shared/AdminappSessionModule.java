/*
 * Provides the admin app session and views of it per request: the session service retrieves or
 * creates the session, which is then exposed as AdminappSession, as IamSession, by its id and as a
 * read-only data view. IamSession is linked to AdminappSession, so asking for SessionId or the
 * read-only data triggers the same retrieve-or-create step.
 */
package com.taldezo.iam.admin.app.infrastructure.factory.shared;

import com.taldezo.iam.admin.domain.model.session.AdminappSession;
import com.taldezo.iam.common.domain.model.session.IamSession;
import com.taldezo.iam.common.domain.model.session.ReadOnlyIamSessionData;
import com.taldezo.iam.common.domain.model.session.SessionId;
import com.taldezo.iam.common.domain.service.session.IamSessionService;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import java.util.Optional;

/**
 * Object mapper module that creates and exposes the session and associated objects.
 */
public final class AdminappSessionModule extends PrivateModule {

	@Provides
	@RequestScoped
	@Exposed
	SessionId provideSessionId(IamSession iamSession) {
		return iamSession.sessionId();
	}

	@Provides
	@RequestScoped
	@Exposed
	AdminappSession provideAdminappSession(IamSessionService<AdminappSession> sessionService) {
		// Request scope makes retrieveOrCreateSession run at most once per request for this key;
		// later injections reuse the result.
		return sessionService.retrieveOrCreateSession();
	}

	@Provides
	@RequestScoped
	@Exposed
	Optional<ReadOnlyIamSessionData> provideReadOnlyIamSessionData(AdminappSession session) {
		// Only the session id is filled in, through a method reference on the session; the other
		// fields are empty and the flag is false.
		return Optional.of(new ReadOnlyIamSessionData(Optional.empty(), session::sessionId, Optional.empty(), false));
	}

	@Override
	protected void configure() {
		// Scoping IamSession per request makes it resolve through the AdminappSession provider
		// above.
		bind(IamSession.class).to(AdminappSession.class).in(RequestScoped.class);
		expose(IamSession.class);
	}

}
