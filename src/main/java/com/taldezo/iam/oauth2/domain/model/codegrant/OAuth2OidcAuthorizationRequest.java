/*
 * Exposes an authorization request's parameters as typed values and renders the same request as a
 * URI, a parameter map or a query string. Several getters return Optional because the request may
 * leave those parameters out. The only logic here is the default method, which derives the
 * pushed-request flag from the request URI.
 */
package com.taldezo.iam.oauth2.domain.model.codegrant;

import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2Scope;
import com.taldezo.iam.oauth2.domain.model.OAuth2RequestedResponseMode;
import com.taldezo.iam.oauth2.domain.model.OAuth2ResponseMode;
import com.taldezo.iam.oauth2.domain.model.State;
import com.taldezo.iam.oauth2.domain.model.authorization.OAuth2ResponseType;
import com.taldezo.iam.oauth2.domain.model.par.OAuth2ParRequestUri;
import com.taldezo.iam.oauth2.domain.model.session.PkceCodeChallenge;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * An OAuth 2.0 authorization request or an OpenID Connect authentication request, as received
 * (not yet validated) or as sent to another authorization server.
 */
public interface OAuth2OidcAuthorizationRequest {

    OAuth2ClientId getClientId();

    List<OAuth2Scope> getRequestedScopes();

    Optional<OAuth2ResponseType> getResponseType();

    /**
     * Unlike the requested response mode, this is declared without Optional, so implementations
     * return a mode even when the request names none.
     */
    OAuth2ResponseMode getImpliedResponseMode();

    Optional<OAuth2RequestedResponseMode> getRequestedResponseMode();

    Optional<PkceCodeChallenge> getPkceChallenge();

    Optional<URI> getRedirectURI();

    Optional<State> getState();

    List<String> getPrompt();

    URI getAuthorizationEndpointURI();

    Optional<OAuth2ParRequestUri> getRequestURI();

    /**
     * A request that carries a request_uri refers to a pushed authorization request (RFC 9126).
     */
    default boolean impliesPushedAuthorizationRequest() {
        // Only the presence of a request URI decides the answer; no other parameter sent with it
        // is consulted.
        return getRequestURI().isPresent();
    }

    URI toURI();

    /**
     * Each name maps to a list, so one parameter can carry several values.
     */
    Map<String, List<String>> toParameters();

    String toQueryParametersString();
}
