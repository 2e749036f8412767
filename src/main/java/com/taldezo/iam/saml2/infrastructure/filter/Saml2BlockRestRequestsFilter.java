/*
 * Rejects REST requests with 403 while the current federation session is flagged to block REST
 * requests during a SAML Single Logout, and terminates the sessions before answering. The filter
 * acts only when the session lock reports acquired and the URI is neither under the authentication
 * UI path nor a DELETE on the public authentication path. The repository, termination service and
 * user session are all resolved through Providers on each use rather than held directly. When the
 * flag is set, terminateSession runs first and the request is then aborted, so no resource method
 * runs.
 */
package com.taldezo.iam.saml2.infrastructure.filter;

import com.taldezo.iam.base.infrastructure.error.ErrorResponse;
import com.taldezo.iam.common.application.service.session.SessionTerminationService;
import com.taldezo.iam.common.domain.model.session.IamSessionLock;
import com.taldezo.iam.common.infrastructure.exception.IamRestErrorCode;
import com.taldezo.iam.common.infrastructure.filter.general.FilterPriority;
import com.taldezo.iam.flow.shared.api.domain.model.session.UserSession;
import com.taldezo.iam.saml2.domain.model.session.FlowFederationSessionRepository;

import jakarta.annotation.Priority;
import jakarta.inject.Inject;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.ext.Provider;

import java.io.IOException;

@Provider
@Priority(FilterPriority.SAML2_BLOCK_REST_REQUESTS)
public class Saml2BlockRestRequestsFilter implements ContainerRequestFilter {

    private final jakarta.inject.Provider<SessionTerminationService> iamSessionTermination;
    private final jakarta.inject.Provider<IamSessionLock> sessionLock;
    private final jakarta.inject.Provider<UserSession> userSession;
    private final jakarta.inject.Provider<FlowFederationSessionRepository> federationSessionRepository;

    @Inject
    public Saml2BlockRestRequestsFilter(jakarta.inject.Provider<FlowFederationSessionRepository> federationSessionRepository,
                                        jakarta.inject.Provider<SessionTerminationService> iamSessionTermination,
                                        jakarta.inject.Provider<IamSessionLock> sessionLock,
                                        jakarta.inject.Provider<UserSession> userSession) {
        this.federationSessionRepository = federationSessionRepository;
        this.iamSessionTermination = iamSessionTermination;
        this.sessionLock = sessionLock;
        this.userSession = userSession;
    }

    @Override
    public void filter(ContainerRequestContext requestContext) throws IOException {
        // The conditions short-circuit left to right, so URI checks happen only after the lock
        // check passes. For example, DELETE /rest/public/authentication or GET
        // /rest/public/authentication/ui/x passes through even while a logout is in progress.
        if (sessionLock.get().acquired() && !isRestUiEndpoint(requestContext) && !isDeleteAuthentication(requestContext)) {
            federationSessionRepository.get().getFederationSession().ifPresent(session -> {
                if (session.isBlockRestRequests()) {
                    // SAML Single logout in progress, terminate web session
                    terminateSession();
                    // This response is built only after all three terminations in terminateSession
                    // have returned; if one of them throws, abortWith is never reached.
                    var response = ErrorResponse.forbidden()
                        .errorCode(IamRestErrorCode.FLOW_SESSION_EXPIRED)
                        .log("The session is no longer valid: A SAML Single Logout is in progress")
                        .build()
                        .toResponse();
                    // abortWith stops the filter chain and sends this 403 response instead of
                    // invoking the matched resource.
                    requestContext.abortWith(response);
                }
            });
        }
    }

    /**
     * Only the path is matched as a substring, so /rest/public/authentication/anything also
     * counts. The method compare ignores case, so "delete" matches as well as "DELETE".
     */
    private static boolean isDeleteAuthentication(ContainerRequestContext request) {
        return request.getUriInfo().getRequestUri().toASCIIString().contains("/rest/public/authentication") && request.getMethod().equalsIgnoreCase("DELETE");
    }

    private static boolean isRestUiEndpoint(ContainerRequestContext request) {
        // The trailing slash is part of the match, so /rest/public/authentication/ui without it is
        // not treated as a UI endpoint.
        return uriContains(request, "/rest/public/authentication/ui/");
    }

    private static boolean uriContains(ContainerRequestContext request, String substring) {
        // The absolute request URI includes the query string, so the substring may also match
        // there. toASCIIString compares against the percent-encoded form of any non-ASCII
        // characters.
        return request.getUriInfo().getRequestUri().toASCIIString().contains(substring);
    }

    private void terminateSession() {
        // Runs in a fixed order: the federation session is removed, then the IAM sessions are
        // terminated, then the user session. Each dependency is fetched from its Provider at the
        // moment it is needed.
        federationSessionRepository.get().removeFederationSession();
        iamSessionTermination.get().terminateSessions();
        userSession.get().terminate();
    }
}
