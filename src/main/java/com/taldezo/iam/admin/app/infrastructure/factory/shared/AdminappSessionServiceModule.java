/*
 * Assembles the admin app session service from a serializer, a request-scoped repository, a
 * correlation id service and a ticket restore that does nothing. IamSessionServiceImpl for
 * AdminappSession is bound under both the specific and the wildcard IamSessionService type, and
 * both are exposed along with SessionService and the same-site policy; the other parts stay
 * private to this module.
 */
package com.taldezo.iam.admin.app.infrastructure.factory.shared;

import com.taldezo.iam.admin.application.configuration.Adminapp;
import com.taldezo.iam.admin.application.service.AdminappSessionTerminationService;
import com.taldezo.iam.admin.domain.model.session.AdminappSession;
import com.taldezo.iam.admin.infrastructure.session.AdminappSessionRepository;
import com.taldezo.iam.admin.infrastructure.session.AdminappSessionSerializer;
import com.taldezo.iam.admin.infrastructure.session.AdminappSessionSerializerImpl;
import com.taldezo.iam.common.application.configuration.state.IamSessionSameSitePolicy;
import com.taldezo.iam.common.domain.service.SessionService;
import com.taldezo.iam.common.domain.service.session.CorrelationIdService;
import com.taldezo.iam.common.domain.service.session.IamSessionRepository;
import com.taldezo.iam.common.domain.service.session.IamSessionService;
import com.taldezo.iam.common.domain.service.session.NoSessionTicketRestore;
import com.taldezo.iam.common.domain.service.session.SessionTicketRestore;
import com.taldezo.iam.common.infrastructure.session.CachingCorrelationIdService;
import com.taldezo.iam.common.infrastructure.session.IamSessionServiceImpl;
import com.taldezo.iam.common.infrastructure.session.SessionServiceImpl;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.TypeLiteral;
import com.google.inject.servlet.RequestScoped;

/**
 * Object mapper module that creates and exposes the session service.
 */
public final class AdminappSessionServiceModule extends PrivateModule {

	@Provides
	@Exposed
	IamSessionSameSitePolicy provideIamSessionSameSitePolicy(Adminapp config) {
		// Unscoped, so the policy is read from configuration at each injection.
		return config.getSameSitePolicy();
	}

	@Override
	protected void configure() {
		bind(AdminappSessionSerializer.class).to(AdminappSessionSerializerImpl.class);
		bind(CorrelationIdService.class).to(CachingCorrelationIdService.class).in(RequestScoped.class);
		// The single NoSessionTicketRestore instance is shared by all injections, so session
		// tickets are not restored for the admin app.
		bind(new TypeLiteral<SessionTicketRestore<AdminappSession>>() {}).toInstance(new NoSessionTicketRestore());
		bind(new TypeLiteral<IamSessionRepository<AdminappSession>>() {}).to(AdminappSessionRepository.class).in(RequestScoped.class);
		// The anonymous TypeLiteral subclasses keep the generic arguments at runtime, letting
		// Guice tell IamSessionService<AdminappSession> apart from other parameterizations.
		bind(new TypeLiteral<IamSessionService<AdminappSession>>() {}).to(new TypeLiteral<IamSessionServiceImpl<AdminappSession>>() {}).in(RequestScoped.class);
		expose(new TypeLiteral<IamSessionService<AdminappSession>>() {});
		// The scope applies to the bound key, not to IamSessionServiceImpl itself, so within one
		// request the wildcard key and the specific key each get their own request-scoped
		// instance.
		bind(new TypeLiteral<IamSessionService<?>>() {}).to(new TypeLiteral<IamSessionServiceImpl<AdminappSession>>() {}).in(RequestScoped.class);
		expose(new TypeLiteral<IamSessionService<?>>() {});
		// This untargetted binding registers the termination service inside the private module
		// without exposing it, so only bindings within this module can inject it.
		bind(AdminappSessionTerminationService.class);

		bind(SessionService.class).to(SessionServiceImpl.class);
		expose(SessionService.class);
	}

}
