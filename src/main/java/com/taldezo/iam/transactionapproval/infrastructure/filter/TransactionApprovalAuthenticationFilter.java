/*
 * Authenticates incoming JAX-RS requests that do not yet carry a user principal, and records the
 * authenticated user in the injected user session. filter skips requests whose SecurityContext
 * already has a principal. Otherwise it asks the request authentication service to extract and
 * check the credential of the injected Request, aborting with an internal-server-error response if
 * that throws or an unauthorized one if no credential is found. authenticate reports factor usage,
 * then either stores an AuthenticatedUserAttribute (refusing with bad request when the session
 * holds a different user) or aborts with unauthorized or forbidden, and reports the AUTHN_LOGIN
 * outcome. Every collaborator is fetched through Provider.get() at the point of use.
 */
package com.taldezo.iam.transactionapproval.infrastructure.filter;

import com.taldezo.iam.base.infrastructure.error.ErrorResponse;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.authentication.Authentee;
import com.taldezo.iam.common.api.domain.model.authentication.AuthenticationResult;
import com.taldezo.iam.common.api.domain.model.request.Request;
import com.taldezo.iam.common.api.domain.service.credential.RequestAuthenticationService;
import com.taldezo.iam.common.infrastructure.credential.RequestAuthenticationUtil;
import com.taldezo.iam.common.infrastructure.filter.general.FilterPriority;
import com.taldezo.iam.common.infrastructure.util.ContainerRequestContexts;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.shared.api.domain.model.session.UserSession;
import com.taldezo.iam.reporting.api.domain.model.data.Action;
import com.taldezo.iam.reporting.api.domain.model.data.ActionStatus;
import com.taldezo.iam.reporting.api.domain.model.logger.Reporting;
import com.taldezo.iam.reporting.api.domain.model.message.ReportingData;
import com.taldezo.iam.reporting.domain.model.ReportingDataFactory;
import com.taldezo.iam.transactionapproval.domain.model.authenticateduser.AuthenticatedUser;
import com.taldezo.iam.transactionapproval.domain.model.authenticateduser.AuthenticatedUserAttribute;

import jakarta.annotation.Priority;
import jakarta.inject.Inject;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.core.SecurityContext;
import jakarta.ws.rs.ext.Provider;

import java.util.Optional;

/**
 * Filter to authenticate the transaction approval user of a request and to store it in the user session.
 * Requests that already carry a user principal are passed through unchanged.
 */
@Priority(FilterPriority.AUTHENTICATION_TA)
@Provider
public final class TransactionApprovalAuthenticationFilter implements ContainerRequestFilter {

    /**
     * Written only on successful authentication, at debug level; failure texts go to
     * ErrorResponse.log on the aborted responses instead.
     */
    private static final ELogger LOG = ELoggerFactory.getLogger(TransactionApprovalAuthenticationFilter.class);

    /**
     * Held as Providers, so the filter keeps no session, request or service instance of its own;
     * each use calls get() again.
     */
    private final jakarta.inject.Provider<UserSession> session;
    private final jakarta.inject.Provider<RequestAuthenticationService> requestAuthenticationService;
    /**
     * The request object whose credential is handed unchanged to extractCredentialAndAuthenticate.
     */
    private final jakarta.inject.Provider<Request> requestWithCredential;
    /**
     * Used twice per authenticate call: once for factor usage and once for the login action
     * status.
     */
    private final jakarta.inject.Provider<Reporting> reporting;

    @Inject
    public TransactionApprovalAuthenticationFilter(final jakarta.inject.Provider<UserSession> session,
            final jakarta.inject.Provider<RequestAuthenticationService> requestAuthenticationService,
            final jakarta.inject.Provider<Request> requestWithCredential, jakarta.inject.Provider<Reporting> reporting) {
        this.requestAuthenticationService = requestAuthenticationService;
        this.session = session;
        this.requestWithCredential = requestWithCredential;
        this.reporting = reporting;
    }

    @Override
    public void filter(final ContainerRequestContext requestContext) {
        // already authenticated by another filter
        final SecurityContext securityContext = requestContext.getSecurityContext();
        // A null SecurityContext and one without a principal both fall through to authentication;
        // only a present principal returns early, before any session write or reporting.
        if (securityContext != null && securityContext.getUserPrincipal() != null) {
            return;
        }

        final Optional<AuthenticationResult> optionalAuthResult;
        // Any RuntimeException from extraction or authentication aborts the request with an
        // internal-server-error response whose log text holds only the exception message; nothing
        // is reported.
        try {
            optionalAuthResult = requestAuthenticationService.get().extractCredentialAndAuthenticate(requestWithCredential.get());
        } catch (RuntimeException e) {
            requestContext.abortWith(
                    ErrorResponse.internalServerError()
                    .log("Exception occurred during credential extraction / authentication: " + e.getMessage())
                    .build().toResponse());
            return;
        }
        // An empty Optional means no credential was found; a credential that failed arrives
        // instead as a result without authentee. This path aborts unauthorized and reports no
        // AUTHN_LOGIN status.
        if (optionalAuthResult.isEmpty()) {
            abortUnauthorizedRequest(requestContext,
                    "Blocking unauthorized request due to missing credential: " + ContainerRequestContexts.invocationOf(requestContext));
        } else {
            authenticate(requestContext, optionalAuthResult.get());
        }
    }

    private void authenticate(final ContainerRequestContext requestContext,
            final AuthenticationResult authResult) {
        // Built once before the branch so the same AUTHN_LOGIN action is reported with SUCCESS or
        // FAILURE; the changed-user path returns before either status is sent.
        final ReportingData.ReportingDataBuilder reportingData = ReportingDataFactory.dataForAction(Action.AUTHN_LOGIN);
        // Runs for every result that reaches here, whether or not authentication succeeded.
        RequestAuthenticationUtil.reportFactorUsage(reporting.get(), authResult);

        if (authResult.authentee().isPresent()) {
            final Authentee authentee = authResult.authentee().get();
            // Only the user identity id of the authentee is kept; later requests in the same
            // session are compared against it.
            final AuthenticatedUser authenticatedUser = new AuthenticatedUser(authentee.userIdentity().id());
            LOG.debug("Successfully authenticated transaction approval user " + LogUtil.quote(authenticatedUser.id()) + " for "
                    + ContainerRequestContexts.invocationOf(requestContext));
            // Must run before the attribute is stored: with user "a" already in the session, a
            // request authenticating as "b" aborts with bad request and leaves "a" in place, while
            // an absent attribute or the same id passes.
            if (isDifferentAuthenticatedUser(session.get(), authenticatedUser)) {
                abortBadRequest(requestContext,
                        "Authenticated user must not change during flow: " + ContainerRequestContexts.invocationOf(requestContext) + ".");
                return;
            }
            session.get().addUserSessionAttribute(new AuthenticatedUserAttribute(authenticatedUser));
            reporting.get().report(reportingData.status(ActionStatus.SUCCESS).build());
        } else {
            // retryPossible picks the status: true gives unauthorized with a WWW-Authenticate
            // header, false gives forbidden; both then report FAILURE.
            if (authResult.retryPossible()) {
                abortUnauthorizedRequest(requestContext, "Cannot authenticate user for request: "
                        + ContainerRequestContexts.invocationOf(requestContext) + ".");
            } else {
                abortForbiddenRequest(requestContext, "Cannot authenticate user for request: "
                        + ContainerRequestContexts.invocationOf(requestContext) + ".");
            }
            reporting.get().report(reportingData.status(ActionStatus.FAILURE).build());
        }
    }

    /**
     * True only when the session already holds an AuthenticatedUserAttribute whose user fails
     * hasSameId against newId; with no attribute the Optional is empty and the result is false.
     */
    private static boolean isDifferentAuthenticatedUser(final UserSession userSession, final AuthenticatedUser newId) {
        return userSession.findUserSessionAttribute(AuthenticatedUserAttribute.class)
                .map(AuthenticatedUserAttribute::authenticatedUser)
                .filter(idInSession -> !idInSession.hasSameId(newId))
                .isPresent();
    }

    private static void abortUnauthorizedRequest(final ContainerRequestContext requestContext, final String logMessage) {
        // The WWW-Authenticate header is set to None; this response serves both missing
        // credentials and retryable failures.
        requestContext.abortWith(
                ErrorResponse.unauthorized()
                        .header("WWW-Authenticate", "None")
                        .log(logMessage)
                        .build()
                        .toResponse());
    }

    private static void abortForbiddenRequest(final ContainerRequestContext requestContext, final String logMessage) {
        requestContext.abortWith(
                ErrorResponse.forbidden()
                        .log(logMessage)
                        .build()
                        .toResponse());
    }

    private static void abortBadRequest(final ContainerRequestContext requestContext, final String logMessage) {
        requestContext.abortWith(
                ErrorResponse.badRequest()
                        .log(logMessage)
                        .build()
                        .toResponse());
    }
}
