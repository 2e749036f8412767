/*
 * Builds the OAuth2 error redirect that is sent back to a client after an authorization request
 * fails. The static factory captures the request's redirect URI, state, response mode and client
 * id, and wraps the optional user-agent state in an OpenIdConnectSessionStateCalculator. Each
 * buildResponse call creates a fresh OAuth2ResponseBuilder, adds the error code, the state, an
 * optional description and a session state when one can be computed, then renders the result in
 * the request's response mode. Instances keep no mutable state, so one instance can produce
 * several responses.
 */
package com.taldezo.iam.oauth2.domain.model.response;

import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId;
import com.taldezo.iam.oauth2.domain.model.OAuth2Response;
import com.taldezo.iam.oauth2.domain.model.OAuth2ResponseMode;
import com.taldezo.iam.oauth2.domain.model.State;
import com.taldezo.iam.oauth2.domain.model.session.OpenIDProviderUserAgentState;
import com.taldezo.iam.oauth2.domain.model.session.OpenIdConnectSessionStateCalculator;
import com.taldezo.iam.oauth2.domain.model.validation.OAuth2Error;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.net.URI;
import java.util.Optional;

public final class OAuth2ErrorResponseBuilder {

    private final OpenIdConnectSessionStateCalculator sessionStateCalculator;
    private final OAuth2ClientId clientId;
    private final URI authorizationRequestRedirectUri;
    private final Optional<State> authorizationRequestState;
    private final OAuth2ResponseMode responseMode;

    /**
     * This factory is the only way to obtain an instance, because the constructor is private and
     * expects an already built session-state calculator.
     */
    public static OAuth2ErrorResponseBuilder errorResponseBuilder(
            Optional<OpenIDProviderUserAgentState> openIDProviderUserAgentState,
            OAuth2ClientId clientId,
            URI redirectUri,
            Optional<State> authorizationRequestState,
            OAuth2ResponseMode responseMode) {

        OpenIdConnectSessionStateCalculator sessionStateCalculator =
                new OpenIdConnectSessionStateCalculator(openIDProviderUserAgentState);
        return new OAuth2ErrorResponseBuilder(sessionStateCalculator, clientId, redirectUri, authorizationRequestState,
                responseMode);
    }

    /**
     * Both overloads delegate to buildErrorRedirect and differ only in whether an
     * error_description parameter is included.
     */
    public OAuth2Response buildResponse(OAuth2Error error) {
        return buildErrorRedirect(error, Optional.empty());
    }

    public OAuth2Response buildResponse(OAuth2Error error, String errorDescription) {
        return buildErrorRedirect(error, Optional.of(errorDescription));
    }

    @SuppressFBWarnings(justification = "generated code")
    private OAuth2ErrorResponseBuilder(OpenIdConnectSessionStateCalculator sessionStateCalculator, OAuth2ClientId clientId,
            URI authorizationRequestRedirectUri, Optional<State> authorizationRequestState, OAuth2ResponseMode responseMode) {
        this.sessionStateCalculator = sessionStateCalculator;
        this.clientId = clientId;
        this.authorizationRequestRedirectUri = authorizationRequestRedirectUri;
        this.authorizationRequestState = authorizationRequestState;
        this.responseMode = responseMode;
    }

    /**
     * Parameters are added in the order error, state, description, session state, and the response
     * builder keeps them in that insertion order.
     */
    private OAuth2Response buildErrorRedirect(OAuth2Error error, Optional<String> errorDescription) {
        OAuth2ResponseBuilder oAuth2ResponseBuilder = new OAuth2ResponseBuilder(authorizationRequestRedirectUri,
                responseMode).addError(error.getParameterValue());
        // The state is echoed only when the original authorization request carried one.
        authorizationRequestState.map(State::getState).ifPresent(oAuth2ResponseBuilder::addState);
        errorDescription.ifPresent(oAuth2ResponseBuilder::addErrorDescription);

        // The session state is computed from the ASCII form of the redirect URI and the client id;
        // when the calculator returns nothing, no session-state parameter is added.
        sessionStateCalculator.sessionState(authorizationRequestRedirectUri.toASCIIString(), clientId)
                .ifPresent(oAuth2ResponseBuilder::addSessionState);

        return oAuth2ResponseBuilder.buildResponse();
    }
}
