/*
 * Wraps a Nimbus AuthorizationRequest and exposes its parameters as the domain types of
 * OAuth2OidcAuthorizationRequest. The two factories build the wrapped request in different ways:
 * one from explicit code-flow parameters, the other from only a request_uri reference. Every
 * getter converts Nimbus values on each call and maps missing ones to empty Optionals or empty
 * lists instead of null. The serializers hand off directly to Nimbus, so parameter encoding
 * follows that library.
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
import com.taldezo.iam.oauth2.domain.model.session.PkceCodeVerifier;
import com.nimbusds.oauth2.sdk.AuthorizationRequest;
import com.nimbusds.oauth2.sdk.ResponseType;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Identifier;
import com.nimbusds.oauth2.sdk.pkce.CodeChallengeMethod;
import com.nimbusds.oauth2.sdk.pkce.CodeVerifier;
import com.nimbusds.oauth2.sdk.util.URLUtils;
import com.nimbusds.openid.connect.sdk.Prompt;

import jakarta.annotation.Nullable;

import java.net.URI;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

public class OAuth2AuthorizationRequest implements OAuth2OidcAuthorizationRequest {

    /**
     * Holds all request state; instances are immutable because the field is final and never
     * exposed.
     */
    private final AuthorizationRequest request;

    protected OAuth2AuthorizationRequest(AuthorizationRequest request) {
        this.request = request;
    }

    /**
     * Builds an authorization request with response_type=code for the given client and endpoint.
     */
    public static OAuth2AuthorizationRequest create(
            URI authorizationEndpointURI,
            OAuth2ClientId clientId,
            @Nullable URI redirectURI,
            State state,
            List<String> scopeToRequest,
            Optional<PkceCodeVerifier> pkceCodeVerifier
    ) {
        return new OAuth2AuthorizationRequest(
                new AuthorizationRequest.Builder(
                        new ResponseType(ResponseType.Value.CODE.getValue()),
                        new ClientID(clientId.id()))
                        .redirectionURI(redirectURI)
                        .state(com.nimbusds.oauth2.sdk.id.State.parse(state.toString()))
                        .endpointURI(authorizationEndpointURI)
                        .scope(!scopeToRequest.isEmpty() ? Scope.parse(scopeToRequest) : null)
                        .codeChallenge(pkceCodeVerifier.map(PkceCodeVerifier::verifier).map(CodeVerifier::new).orElse(null),
                                pkceCodeVerifier.isPresent() ? CodeChallengeMethod.S256 : null)
                        .build());
    }

    /**
     * Uses the Nimbus builder that takes a request_uri, for example one returned by a pushed
     * authorization request. Response type, scope, state and redirect URI stay unset on this
     * builder, so their getters report empty.
     */
    public static OAuth2AuthorizationRequest createFromUri(
            URI authorizationEndpointURI,
            OAuth2ClientId clientId,
            URI requestURI
    ) {
        return new OAuth2AuthorizationRequest(
                new AuthorizationRequest.Builder(requestURI, new ClientID(clientId.id()))
                        .endpointURI(authorizationEndpointURI)
                        .build());
    }

    @Override
    public OAuth2ClientId getClientId() {
        return OAuth2ClientId.oAuth2ClientId(request.getClientID().getValue());
    }

    @Override
    public List<OAuth2Scope> getRequestedScopes() {
        // Stream.ofNullable turns an absent scope into an empty list. For example, the scope "read
        // write read" yields [read, write] after distinct.
        return Stream.ofNullable(request.getScope())
                .map(Scope::toStringList).flatMap(Collection::stream).distinct()
                .map(OAuth2Scope::of)
                .toList();
    }

    @Override
    public Optional<OAuth2ResponseType> getResponseType() {
        // The flags are derived from the Nimbus response type. For example, "code id_token" sets
        // impliesHybridFlow and requestsIdToken, while requestsAccessToken stays false.
        return Optional.ofNullable(request.getResponseType())
                .map(responseType -> OAuth2ResponseType.builder()
                        .impliesCodeFlow(responseType.impliesCodeFlow())
                        .impliesHybridFlow(responseType.impliesHybridFlow())
                        .responseType(responseType.toString())
                        .requestsIdToken(responseType.contains(ResponseType.IDTOKEN.toString()))
                        .requestsAccessToken(responseType.contains(ResponseType.TOKEN.toString()))
                        .build());
    }

    @Override
    public OAuth2ResponseMode getImpliedResponseMode() {
        // Nimbus uses the explicit response_mode if present, otherwise a default based on the
        // response type. A mode the domain does not support falls back to QUERY_STRING.
        return new OAuth2RequestedResponseMode(request.impliedResponseMode().getValue())
                .toSupportedResponseMode()
                .orElse(OAuth2ResponseMode.QUERY_STRING);
    }

    @Override
    public Optional<OAuth2RequestedResponseMode> getRequestedResponseMode() {
        return Optional.ofNullable(request.getResponseMode())
                .map(responseMode -> new OAuth2RequestedResponseMode(responseMode.getValue()));
    }

    @Override
    public Optional<PkceCodeChallenge> getPkceChallenge() {
        // A challenge is returned only when both the value and the method are present; a challenge
        // without a method yields empty.
        if (request.getCodeChallenge() != null
                && request.getCodeChallengeMethod() != null) {
            return Optional.of(
                    new PkceCodeChallenge(
                            request.getCodeChallenge().getValue(),
                            request.getCodeChallengeMethod().getValue()));
        } else {
            return Optional.empty();
        }
    }

    @Override
    public Optional<URI> getRedirectURI() {
        return Optional.ofNullable(request.getRedirectionURI());
    }

    @Override
    public Optional<State> getState() {
        return Optional.ofNullable(request.getState())
                .map(Identifier::getValue)
                .map(State::state);
    }

    @Override
    public List<String> getPrompt() {
        // An absent prompt gives an empty list rather than null.
        return Optional.ofNullable(request.getPrompt())
                .map(Prompt::toStringList)
                .orElseGet(Collections::emptyList);
    }

    @Override
    public URI getAuthorizationEndpointURI() {
        return request.getEndpointURI();
    }

    @Override
    public Optional<OAuth2ParRequestUri> getRequestURI() {
        return Optional.ofNullable(request.getRequestURI())
                .map(OAuth2ParRequestUri::new);
    }

    @Override
    public URI toURI() {
        return request.toURI();
    }

    @Override
    public Map<String, List<String>> toParameters() {
        return request.toParameters();
    }

    @Override
    public String toQueryParametersString() {
        // The same parameters as toParameters, serialized as a URL-encoded query string without
        // the endpoint.
        return URLUtils.serializeParameters(request.toParameters());
    }

}
