/*
 * Authenticates incoming API Policy Service requests in a JAX-RS request filter and lets them
 * continue only when a WAF identity can be established. Requests that already carry a user
 * principal pass straight through. Otherwise the current Request is handed to
 * RequestAuthenticationService, and the outcome decides the result: a 500 abort, a 403 abort, or
 * continuing with an IamSecurityContext that wraps the authenticated party. Its place among other
 * filters is set by the FilterPriority constant.
 */
package com.taldezo.iam.apipolicyservice.infrastructure.filter;

import com.taldezo.iam.base.infrastructure.error.ErrorResponse;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.authentication.Authentee;
import com.taldezo.iam.common.api.domain.model.authentication.AuthenticationResult;
import com.taldezo.iam.common.api.domain.model.request.Request;
import com.taldezo.iam.common.api.domain.service.credential.RequestAuthenticationService;
import com.taldezo.iam.common.application.authentication.IamSecurityContext;
import com.taldezo.iam.common.infrastructure.filter.general.FilterPriority;
import com.taldezo.iam.common.infrastructure.util.ContainerRequestContexts;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import jakarta.annotation.Priority;
import jakarta.inject.Inject;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.ext.Provider;

import java.util.Optional;

/**
 * Performs request authentication for API Policy Service requests.
 * <p>
 * Credential extraction and authentication is delegated to the {@link RequestAuthenticationService} bean.
 */
@Provider
@Priority(FilterPriority.AUTHENTICATION_API_POLICY)
public final class ApiPolicyServiceAuthenticationFilter implements ContainerRequestFilter {

	private static final ELogger LOG = ELoggerFactory.getLogger(ApiPolicyServiceAuthenticationFilter.class);

	/**
	 * Both providers are resolved through get() inside filter on each call, so one filter instance
	 * reads the values of whichever request it is currently handling.
	 */
	private final jakarta.inject.Provider<Request> request;
	private final jakarta.inject.Provider<RequestAuthenticationService> requestAuthenticationService;

	@Inject
	public ApiPolicyServiceAuthenticationFilter(jakarta.inject.Provider<Request> request,
			jakarta.inject.Provider<RequestAuthenticationService> requestAuthenticationService) {
		this.request = request;
		this.requestAuthenticationService = requestAuthenticationService;
	}

	@Override
	public void filter(ContainerRequestContext requestContext) {
		// Returning here keeps a principal set earlier in the chain and avoids running a second
		// credential check over it.
		if (requestContext.getSecurityContext() != null && requestContext.getSecurityContext().getUserPrincipal() != null) {
			return; // authentication already performed
		}

		Optional<AuthenticationResult> optionalAuthResult;
		try {
			optionalAuthResult = requestAuthenticationService.get().extractCredentialAndAuthenticate(request.get());
		} catch (RuntimeException e) {
			// Any runtime failure during extraction or authentication becomes a 500, not a 403, so
			// a failing backend is kept apart from a rejected credential; only the exception
			// message is logged.
			requestContext.abortWith(ErrorResponse.internalServerError()
					.log("Exception occurred during credential extraction / authentication: " + e.getMessage())
					.build().toResponse());
			return;
		}

		// An empty Optional means no credential was found in the request at all, which is answered
		// with 403.
		if (optionalAuthResult.isEmpty()) {
			requestContext.abortWith(ErrorResponse.forbidden()
					.log("Blocking unauthorized API Policy Service request due to missing credential: "
							+ ContainerRequestContexts.invocationOf(requestContext))
					.build().toResponse());
			return;
		}

		AuthenticationResult authResult = optionalAuthResult.get();
		// A present result may still lack an authentee, meaning a credential was found but did not
		// authenticate; that case falls to the else branch and is also a 403.
		if (authResult.authentee().isPresent()) {
			Authentee authenticatedWaf = authResult.authentee().get();
			LOG.debug("Successfully authenticated WAF " + LogUtil.logSafeQuote(authenticatedWaf.userIdentity().id().getValue())
					+ " for " + ContainerRequestContexts.invocationOf(requestContext));
			// The new context wraps the previous one, and its principal makes any later pass
			// through this filter return at the first check.
			requestContext.setSecurityContext(new IamSecurityContext(authenticatedWaf, requestContext.getSecurityContext()));
		} else {
			requestContext.abortWith(ErrorResponse.forbidden()
					.log("Unable to authenticate WAF for API Policy Service access: "
							+ ContainerRequestContexts.invocationOf(requestContext))
					.build().toResponse());
		}
	}
}
