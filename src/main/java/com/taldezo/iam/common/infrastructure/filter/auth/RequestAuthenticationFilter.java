/*
 * Authenticates JAX-RS requests that do not yet carry a principal. It hands the Request adapter to
 * the optional RequestAuthenticationService and turns the outcome into either an
 * IamSecurityContext on the request or an aborted response. A missing service aborts as not
 * implemented, and a runtime exception aborts as an internal server error. A missing credential
 * aborts as unauthorized. A failed authentication aborts as unauthorized or forbidden, depending
 * on whether a retry is possible. Factor usage and the login action are reported only once a
 * result exists.
 */
package com.taldezo.iam.common.infrastructure.filter.auth;

import com.taldezo.iam.base.infrastructure.error.ErrorResponse;
import com.taldezo.iam.common.api.domain.model.authentication.Authentee;
import com.taldezo.iam.common.api.domain.model.authentication.AuthenticationResult;
import com.taldezo.iam.common.api.domain.model.request.Request;
import com.taldezo.iam.common.api.domain.service.credential.RequestAuthenticationService;
import com.taldezo.iam.common.application.authentication.IamSecurityContext;
import com.taldezo.iam.common.infrastructure.credential.RequestAuthenticationUtil;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.reporting.api.domain.model.data.Action;
import com.taldezo.iam.reporting.api.domain.model.logger.Reporting;

import jakarta.annotation.Priority;
import jakarta.inject.Inject;
import jakarta.ws.rs.Priorities;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.ext.Provider;

import java.util.Optional;

import static com.taldezo.iam.common.infrastructure.util.ContainerRequestContexts.invocationOf;

/**
 * Use the provided {@link Request} information from jersey's {@link ContainerRequest} so this can be used by the
 * {@link RequestAuthenticationService} in order to verify the provided credentials. Then we enhance Jersey's
 * {@link SecurityContext} for further request processing with our own {@link IamSecurityContext} implementation.
 */
@SuppressWarnings("FieldCanBeLocal")
@Provider
@Priority(Priorities.AUTHENTICATION)
public final class RequestAuthenticationFilter implements ContainerRequestFilter {

	private static final ELogger LOG = ELoggerFactory.getLogger(RequestAuthenticationFilter.class);

	private final jakarta.inject.Provider<Request> requestWithCredential;
	private final jakarta.inject.Provider<Reporting> reporting;
	private final jakarta.inject.Provider<Optional<RequestAuthenticationService>> requestAuthenticationService;

	@Inject
	public RequestAuthenticationFilter(final jakarta.inject.Provider<Request> requestWithCredential, final jakarta.inject.Provider<Reporting> reporting,
									   final jakarta.inject.Provider<Optional<RequestAuthenticationService>> requestAuthenticationService) {
		this.requestWithCredential = requestWithCredential;
		this.reporting = reporting;
		this.requestAuthenticationService = requestAuthenticationService;
	}

	@Override
	public void filter(final ContainerRequestContext requestContext) {
		// A request with a principal is left untouched, with no reporting and no replacement of
		// its security context.
		if (requestContext.getSecurityContext() != null && requestContext.getSecurityContext().getUserPrincipal() != null) {
			// the authentee has already been determined, no need to continue
			return;
		}
		// A missing service is treated as a configuration problem and answered with
		// not-implemented, the status ConfigurationPresentFilter also uses for missing
		// configuration.
		if (requestAuthenticationService.get().isEmpty()) {
			abortWithConfigError(requestContext, "Aborting unauthorized REST request, no 'Request Authentication' configured: " + invocationOf(requestContext));
			return;
		}
		final Optional<AuthenticationResult> optionalAuthResult;
		try {
			// Only RuntimeException is caught. The logged text carries just the exception message,
			// and the client gets a generic internal server error.
			optionalAuthResult = requestAuthenticationService.get().get().extractCredentialAndAuthenticate(requestWithCredential.get());
		} catch (RuntimeException e) {
			// any failure during credential extraction or authentication is answered with an internal server error
			requestContext.abortWith(ErrorResponse.internalServerError()
												  .log("Exception occurred during credential extraction / authentication: " + e.getMessage())
												  .build()
												  .toResponse());
			return;
		}
		// An empty result means no credential was found in the request, so there is nothing to
		// report.
		if (optionalAuthResult.isEmpty()) {
			abortUnauthorizedRequest(requestContext, "Blocking unauthorized REST request due to missing credential: " + invocationOf(requestContext));
			return;
		}
		final AuthenticationResult authResult = optionalAuthResult.get();
		// Reported before the authentee check, so failed attempts are counted as well as
		// successful ones.
		RequestAuthenticationUtil.reportFactorUsage(reporting.get(), authResult);
		if (authResult.authentee().isPresent()) {
			final Authentee authentee = authResult.authentee().get();
			LOG.debug("Successfully authenticated user " + authentee.userIdentity().id() + " for " + invocationOf(requestContext));
			// The new context wraps the existing one. The authorization filter later reads the
			// authentee back from it through IamSecurityContext.
			requestContext.setSecurityContext(new IamSecurityContext(authentee, requestContext.getSecurityContext()));
			// Runs only on success, after the security context has been set.
			RequestAuthenticationUtil.updateLogContext(authentee.userIdentity());
		} else {
			// When retryPossible is true, the client gets unauthorized with a WWW-Authenticate
			// header. When it is false, the client gets forbidden.
			if (authResult.retryPossible()) {
				abortUnauthorizedRequest(requestContext, "Cannot authenticate user in REST request: " + invocationOf(requestContext) + '.');
			} else {
				abortForbiddenRequest(requestContext, "Cannot authenticate user in REST request: " + invocationOf(requestContext) + '.');
			}
		}
		// Reached after success and after both abort branches, but not after the early returns
		// above.
		RequestAuthenticationUtil.reportAction(reporting.get(), Action.AUTHN_LOGIN, authResult);
	}

	private static void abortUnauthorizedRequest(final ContainerRequestContext requestContext, final String logMessage) {
		// Only unauthorized responses carry the WWW-Authenticate header, here with the value
		// "None".
		requestContext.abortWith(ErrorResponse.unauthorized().header(HttpHeaders.WWW_AUTHENTICATE, "None")
											  .log(logMessage)
											  .build().toResponse());
	}

	private static void abortForbiddenRequest(final ContainerRequestContext requestContext, final String logMessage) {
		requestContext.abortWith(ErrorResponse.forbidden().log(logMessage).build().toResponse());
	}

	private static void abortWithConfigError(final ContainerRequestContext requestContext, final String logMessage) {
		requestContext.abortWith(ErrorResponse.notImplemented().log(logMessage).build().toResponse());
	}
}
