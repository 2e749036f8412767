/*
 * Base for token endpoint request handlers: handleRequest runs validateRequest and calls
 * handleValidatedRequest only when it returns true. In the shown override, validateRequest writes
 * an error response before returning false, so handleRequest simply stops. The nested state object
 * carries the servlet request, response and external URI information to every handler method. The
 * sendOAuth2Error overloads funnel into one private method that writes a 400 JSON OAuth 2.0 error
 * body without committing the response.
 */
package com.taldezo.iam.login.app.misc.oauth2.provider.servlet;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.infrastructure.uri.ExternalUriInfo;
import com.taldezo.iam.common.infrastructure.ResponseBodyWriter;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.login.app.misc.oauth2.OAuth2Utils;
import com.taldezo.iam.oauth2.api.domain.model.http.OAuth2HttpRequest;
import com.taldezo.iam.oauth2.domain.model.logging.OAuth2LogTypes;
import com.taldezo.iam.oauth2.domain.model.validation.OAuth2Error;
import com.taldezo.iam.oauth2.infrastructure.request.OAuth2HttpServletRequestWrapper;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Optional;

public abstract class OAuth2ProviderRequestHandler {

    private static final ELogger LOG = ELoggerFactory.getLogger(OAuth2ProviderRequestHandler.class);

    /**
     * Set once per handler; all request and response access in subclasses goes through it.
     */
    private final OAuth2TokenEndpointState encapsulatedState;

    public OAuth2ProviderRequestHandler(OAuth2TokenEndpointState state) {
        encapsulatedState = state;
    }

    /**
     * Final so that subclasses cannot skip validation; they supply only the two abstract steps.
     */
    public final void handleRequest() {
        if (!validateRequest()) {
            return;
        }
        handleValidatedRequest();
    }

    /** Actually handle the incoming request, after it has passed validation. */
    public abstract void handleValidatedRequest();

    /**
     * Returns whether handling may go on; a false return means the subclass has already produced
     * whatever response the client gets.
     */
    protected abstract boolean validateRequest();

    protected HttpServletRequest getRequest() {
        return encapsulatedState.request();
    }

    protected HttpServletResponse getResponse() {
        return encapsulatedState.response();
    }

    public static final class OAuth2TokenEndpointState {
        private final HttpServletRequest request;
        private final HttpServletResponse response;
        private final ExternalUriInfo externalUriInfo;

        /**
         * Each call builds a new wrapper around the same request and external URI information, so
         * the wrappers share no state.
         */
        public OAuth2HttpRequest oAuth2HttpRequest() {
            return new OAuth2HttpServletRequestWrapper(request, externalUriInfo);
        }

        @SuppressFBWarnings(justification = "generated code")
        public OAuth2TokenEndpointState(
                HttpServletRequest request,
                HttpServletResponse response,
                ExternalUriInfo externalUriInfo) {
            this.request = request;
            this.response = response;
            this.externalUriInfo = externalUriInfo;
        }

        @SuppressFBWarnings(justification = "generated code")
        public HttpServletRequest request() {
            return request;
        }

        @SuppressFBWarnings(justification = "generated code")
        public HttpServletResponse response() {
            return response;
        }
    }

    /**
     * Sets the given JSON OAuth 2.0 error response as the response to the current request.
     *
     * @param errorType the OAuth 2.0 error
     * @param errorDescription an error description
     */
    protected void sendOAuth2Error(OAuth2Error errorType, String errorDescription) {
        // The description is wrapped with Optional.of, so a null description throws
        // NullPointerException instead of being left out.
        sendOAuth2Error(errorType, Optional.of(errorDescription));
    }

    /**
     * Sets the given JSON OAuth 2.0 error response as the response to the current request.
     *
     * @param errorType the OAuth 2.0 error
     */
    protected void sendOAuth2Error(OAuth2Error errorType) {
        sendOAuth2Error(errorType, Optional.empty());
    }

    /**
     * Builds the error body with no value for the third field, marks the response as a JSON bad
     * request, then writes the body without committing the response.
     */
    private void sendOAuth2Error(OAuth2Error errorType, Optional<String> errorDescription) {
        try {
            String responseBody =
                    OAuth2Utils.generateErrorResponseBody(
                            errorType, errorDescription, Optional.empty());
            OAuth2Utils.markResponseAsBadRequestWithJson(getResponse());
            ResponseBodyWriter.writeBodyWithoutCommittingResponse(responseBody, getResponse());
        } catch (IOException e) {
            // A write failure is logged as a warning and then rethrown as FailureException, so the
            // caller never returns as if the error had been sent.
            LOG.warn(
                    OAuth2LogTypes.OAUTH2_MESSAGE,
                    "Error sending OAuth 2.0 error response: " + e.getMessage(),
                    e);
            throw new FailureException("Error sending OAuth 2.0 error response: " + e.getMessage(), e);
        }
    }
}
