/*
 * Decides whether the authenticated user may perform the request's action. JAX-RS runs
 * AUTHORIZATION-priority request filters after AUTHENTICATION-priority ones, so this filter runs
 * after RequestAuthenticationFilter has set the security context. The action name comes from a
 * named provider. The authentee is handed to AuthorizationService lazily. A result is handled in
 * one of three ways: success only logs, a result carrying an exception aborts with an internal
 * server error, and any other denial aborts as forbidden. A true PreAuthorization request property
 * skips the check entirely.
 */
package com.taldezo.iam.common.infrastructure.filter.auth;

import com.taldezo.iam.base.infrastructure.error.ErrorResponse;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.authentication.Authentee;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.common.application.authentication.IamSecurityContext;
import com.taldezo.iam.common.application.service.authorization.AccessCheckResult;
import com.taldezo.iam.common.application.service.authorization.AuthorizationService;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.google.common.base.Preconditions;

import jakarta.annotation.Priority;
import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.ws.rs.Priorities;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.ext.Provider;

/**
 * The {@link ContainerRequestFilter} which checks whether the requesting user may perform the request's action. The
 * security context must already be set up when this filter runs.
 */
@Provider
@Priority(Priorities.AUTHORIZATION)
public class RequestAuthorizationFilter implements ContainerRequestFilter {

	private static final ELogger LOG = ELoggerFactory.getLogger(RequestAuthorizationFilter.class);

	/**
	 * Binding name under which the action string for the current request is injected.
	 */
	public static final String REQUEST_ACTION_PROVIDER_NAME = "RequestAction";
	/**
	 * Request property key. Other code sets it to Boolean true to bypass the access check.
	 */
	public static final String PRE_AUTHORIZATION_PROPERTY_NAME = "PreAuthorization";

	private final jakarta.inject.Provider<AuthorizationService> authorizationService;
	private final jakarta.inject.Provider<String> requestAction;

	@Inject
	public RequestAuthorizationFilter(final jakarta.inject.Provider<AuthorizationService> authorizationService,
									  @Named(REQUEST_ACTION_PROVIDER_NAME) final jakarta.inject.Provider<String> requestAction) {
		this.authorizationService = authorizationService;
		this.requestAction = requestAction;
	}

	@Override
	public void filter(final ContainerRequestContext requestContext) {
		if (wasPreAuthorizationSuccessful(requestContext)) {
			LOG.info("Skipping authorization of action " + requestAction.get());
			return;
		}
		checkAccess(requestContext);
	}

	private void checkAccess(final ContainerRequestContext requestContext) {
		// The authentee is supplied lazily, so it is read only if the service asks for it. The
		// supplier throws if the security context or its authentee is missing.
		final AccessCheckResult result = authorizationService.get().checkAccess(() -> requestingAuthentee(requestContext), requestAction.get());
		if (result.isSuccess()) {
			handleSuccess(result);
		} else if (result.getException().isPresent()) {
			// A result carrying an exception is handled before a plain denial. The cause is only
			// logged, and the client gets no details.
			handleException(requestContext, result);
		} else {
			abort(requestContext, result);
		}
	}

	private void handleSuccess(final AccessCheckResult checkResult) {
		checkResult.getIdentity().ifPresent(identity -> LOG.debug("Authorizing user " + LogUtil.logSafeQuote(identity.toLogString()) +
																  " to perform action " + requestAction.get()));
	}

	private void abort(final ContainerRequestContext requestContext, final AccessCheckResult checkResult) {
		// A denied result may carry no identity, in which case the log shows "unknown". The
		// identity string is quoted through logSafeQuote before logging.
		requestContext.abortWith(ErrorResponse.forbidden().log("User " + LogUtil.logSafeQuote(checkResult.getIdentity().map(UserIdentity::toLogString).orElse("unknown")) +
															   " is not allowed to perform REST action " + requestAction.get())
											  .build().toResponse());
	}

	private static void handleException(final ContainerRequestContext requestContext, final AccessCheckResult checkResult) {
		LOG.warn(LogTypes.SERVER_INFO_SYS, "Failed to control access", checkResult.getException().orElseThrow());
		requestContext.abortWith(ErrorResponse.internalServerError().build().toResponse());
	}

	private static boolean wasPreAuthorizationSuccessful(final ContainerRequestContext requestContext) {
		final Object preAuthorizationSuccessful = requestContext.getProperty(PRE_AUTHORIZATION_PROPERTY_NAME);
		// A null property or false means the normal access check runs.
		return preAuthorizationSuccessful != null && (boolean) preAuthorizationSuccessful;
	}

	private static Authentee requestingAuthentee(final ContainerRequestContext requestContext) {
		// checkNotNull throws NullPointerException with the given message when no security context
		// is set. orElseThrow throws NoSuchElementException when the context holds no authentee.
		return IamSecurityContext.extractAuthenteeFromSecurityContext(Preconditions.checkNotNull(requestContext.getSecurityContext(), "the security context must be defined")).orElseThrow();
	}
}
