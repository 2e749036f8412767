package com.taldezo.iam.apipolicyservice.infrastructure.factory;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.common.domain.model.session.IamSession;
import com.taldezo.iam.common.domain.model.session.SessionId;
import com.taldezo.iam.common.domain.service.session.CorrelationIdService;
import com.taldezo.iam.common.infrastructure.session.CachingCorrelationIdService;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

/**
 * Module to provide the session id; the IAM session itself is not available in the API Policy Service.
 * <p/>
 * Guice {@link PrivateModule} with explicit binding exposure {@link Exposed @Exposed} is used so that only the
 * exposed bindings are visible outside this module.
 */
public final class ApiPolicyIamSessionModule extends PrivateModule {

	/**
	 * Request-scoped, so every injection within one request gets the same id, and each new request
	 * gets a fresh one.
	 */
	@Provides
	@RequestScoped
	@Exposed
	SessionId provideSessionId(CorrelationIdService correlationIdService) {
		return correlationIdService.determineNewSessionId();
	}

	/**
	 * Exposed so that dependents can be wired. The exception is thrown only when an IamSession is
	 * actually injected, not when the injector is created.
	 */
	@Provides
	@Exposed
	IamSession provideIamSession() {
		throw new FailureException("IAM Session should never be used in API Policy Service.");
	}

	@Override
	protected void configure() {
		// Kept private to this module; only provideSessionId above uses it. It lasts one request.
		bind(CorrelationIdService.class).to(CachingCorrelationIdService.class).in(RequestScoped.class);
	}
}
