/*
 * Turns raw authorization request input, either a query string or the form parameters of a pushed
 * authorization request, into the domain types OAuth2AuthorizationRequest or
 * OpenIdConnectAuthenticationRequest by way of the Nimbus OAuth 2.0 SDK. Each public entry point
 * parses with the SDK and wraps the result. An SDK ParseException goes through mapParseException,
 * which keeps the request context when the error code is recognised. Pushed requests are first
 * rebuilt as a POST HTTPRequest so the SDK's PAR parser can read them, and are then checked for
 * the expected OAuth 2.0 or OIDC flavour. The class holds no state and cannot be instantiated.
 */
package com.taldezo.iam.oauth2.domain.model.codegrant;

import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId;
import com.taldezo.iam.oauth2.domain.model.OAuth2RequestedResponseMode;
import com.taldezo.iam.oauth2.domain.model.State;
import com.taldezo.iam.oauth2.domain.model.validation.OAuth2Error;
import com.nimbusds.oauth2.sdk.AuthorizationRequest;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.PushedAuthorizationRequest;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.nimbusds.oauth2.sdk.id.Identifier;
import com.nimbusds.oauth2.sdk.util.MultivaluedMapUtils;
import com.nimbusds.oauth2.sdk.util.URLUtils;
import com.nimbusds.openid.connect.sdk.AuthenticationRequest;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public final class AuthorizationCodeRequestParser {

    /**
     * Any RuntimeException from parsing or wrapping is also turned into the checked parse
     * exception, keeping only its message, so callers deal with a single exception type.
     */
    public static OAuth2AuthorizationRequest parseOAuth2AuthorizationRequest(
            String authorizationRequestQueryString)
            throws OAuth2AuthorizationCodeGrantRequestParseException {
        try {
            AuthorizationRequest authorizationRequest = parse(authorizationRequestQueryString);
            return new OAuth2AuthorizationRequest(authorizationRequest);

        } catch (ParseException e) {
            // The prefix is used only when the SDK reports an error code that OAuth2Error.fromCode
            // does not recognise.
            throw mapParseException(e, "Unknown OAuth 2.0 error: ");
        } catch (RuntimeException e) {
            throw new OAuth2AuthorizationCodeGrantRequestParseException(e.getMessage());
        }
    }

    /**
     * Only the parameters are available, so the SDK parser gets a null URI. The result is copied
     * into a Builder so that the scope can be replaced before building.
     */
    private static AuthorizationRequest parse(String authorizationRequestQueryString)
            throws ParseException {
        Map<String, List<String>> params = URLUtils.parseParameters(authorizationRequestQueryString);
        AuthorizationRequest parsedAuthorizationRequest = AuthorizationRequest.parse(null, params);

        AuthorizationRequest.Builder authorizationRequest =
                new AuthorizationRequest.Builder(parsedAuthorizationRequest);
        // Only the first value is checked, so for "scope=a&scope=b" the value "a" decides.
        String scope = MultivaluedMapUtils.getFirstValue(params, ("scope"));
        // The containsKey check keeps an absent scope as the SDK parsed it. A present but blank
        // one, such as "scope=" or a lone encoded space, becomes an empty Scope.
        if (params.containsKey("scope") && StringUtils.isBlank(scope)) {
            // The authorization request has a scope parameter (mandatory in OIDC),
            // but it is an empty string (unexpected in OIDC which expects scope to contain openid, but allowed in OAuth2)
            // set scope to Scope() (instead of Scope("") which is non-sensical)
            authorizationRequest.scope(new Scope());
        }

        return authorizationRequest.build();
    }


    /**
     * The whole query string goes straight to the SDK's OIDC parser, so the blank-scope handling
     * in parse does not apply here.
     */
    public static OpenIdConnectAuthenticationRequest parseOpenIdConnectAuthenticationRequest(
            String authenticationRequestQueryString)
            throws OAuth2AuthorizationCodeGrantRequestParseException {
        try {
            AuthenticationRequest parsedAuthenticationRequest =
                    AuthenticationRequest.parse(authenticationRequestQueryString);
            return new OpenIdConnectAuthenticationRequest(parsedAuthenticationRequest);

        } catch (ParseException e) {
            throw mapParseException(e, "Unknown OpenID Connect error: ");
        } catch (RuntimeException e) {
            throw new OAuth2AuthorizationCodeGrantRequestParseException(e.getMessage());
        }
    }


    /**
     * The SDK decides from the parameters whether the pushed request is OIDC. An OIDC request is
     * rejected, because plain OAuth 2.0 is required on this path.
     */
    public static OAuth2AuthorizationRequest parseOAuth2PushedAuthorizationRequest(
            URI requestUri, String contentType, Map<String, List<String>> parameters)
            throws OAuth2AuthorizationCodeGrantRequestParseException {
        try {
            HTTPRequest request = httpRequest(requestUri, contentType, parameters);

            PushedAuthorizationRequest pushedAuthorizationRequest =
                    PushedAuthorizationRequest.parse(request);

            if (pushedAuthorizationRequest.getAuthorizationRequest()
                    instanceof AuthenticationRequest) {
                // Only ParseException is caught below, so this exception reaches the caller
                // unchanged.
                throw new OAuth2AuthorizationCodeGrantRequestParseException(
                        "Pushed Authorization Requests (PAR) must use OAuth 2.0 (not OIDC).");
            }

            return new OAuth2AuthorizationRequest(
                    pushedAuthorizationRequest.getAuthorizationRequest());

        } catch (ParseException e) {
            throw mapParseException(e, "Unknown OAuth 2.0 Pushed Authorization Request error: ");
        }
    }


    /**
     * This mirrors the OAuth 2.0 variant: only an AuthenticationRequest, bound by the pattern, is
     * accepted, and anything else is rejected after the if.
     */
    public static OpenIdConnectAuthenticationRequest parseOpenIdConnectPushedAuthorizationRequest(
            URI requestUri, String contentType, Map<String, List<String>> parameters)
            throws OAuth2AuthorizationCodeGrantRequestParseException {
        try {
            HTTPRequest request = httpRequest(requestUri, contentType, parameters);

            PushedAuthorizationRequest pushedAuthorizationRequest =
                    PushedAuthorizationRequest.parse(request);

            if (pushedAuthorizationRequest
                    .getAuthorizationRequest() instanceof AuthenticationRequest authenticationRequest) {
                return new OpenIdConnectAuthenticationRequest(authenticationRequest);
            }

            throw new OAuth2AuthorizationCodeGrantRequestParseException(
                    "Pushed Authorization Requests (PAR) must use OIDC (not OAuth 2.0).");

        } catch (ParseException e) {
            throw mapParseException(e, "Unknown OIDC Pushed Authorization Request error: ");
        }
    }


    /**
     * Rebuilds the incoming pushed request as a POST with the caller's content type and the
     * parameters serialised as a URL-encoded form body. The declared ParseException comes from
     * setContentType when the content type string cannot be parsed.
     */
    private static HTTPRequest httpRequest(
            URI requestUri, String contentType, Map<String, List<String>> parameters)
            throws ParseException {
        HTTPRequest request = new HTTPRequest(HTTPRequest.Method.POST, requestUri);
        request.setContentType(contentType);

        String form = URLUtils.serializeParameters(parameters);

        request.setBody(form);
        return request;
    }


    /**
     * There are three outcomes. A recognised error code gives a full exception with context. An
     * unrecognised code gives the prefix followed by the code, for example "Unknown OAuth 2.0
     * error: " plus the code. No error object gives the SDK message alone.
     */
    private static OAuth2AuthorizationCodeGrantRequestParseException mapParseException(
            ParseException e, String logMessage) {
        if (e.getErrorObject() != null) {
            return OAuth2Error.fromCode(e.getErrorObject().getCode())
                    .map(
                            error ->
                                    mapParseExceptionWithError(
                                            e, error, e.getErrorObject().getDescription()))
                    .orElseGet(
                            () ->
                                    new OAuth2AuthorizationCodeGrantRequestParseException(
                                            logMessage + e.getErrorObject().getCode()));
        }
        return new OAuth2AuthorizationCodeGrantRequestParseException(e.getMessage());
    }


    /**
     * Copies whatever request context the SDK captured before failing onto the exception. Each
     * field whose value the SDK did not capture is left null.
     */
    private static OAuth2AuthorizationCodeGrantRequestParseException mapParseExceptionWithError(
            ParseException e, OAuth2Error error, String description) {
        return OAuth2AuthorizationCodeGrantRequestParseException.builder()
                .message(e.getMessage())
                .error(error)
                .errorDescription(description)
                .clientId(toClientId(e))
                .state(toState(e))
                .redirectUri(e.getRedirectionURI())
                .responseMode(toRequestedResponseMode(e))
                .build();
    }

    /**
     * Each of these helpers converts an SDK Identifier to its domain value, or returns null when
     * the SDK captured none.
     */
    private static OAuth2RequestedResponseMode toRequestedResponseMode(ParseException e) {
        return Optional.ofNullable(e.getResponseMode())
                .map(Identifier::getValue)
                .map(OAuth2RequestedResponseMode::new)
                .orElse(null);
    }

    private static OAuth2ClientId toClientId(ParseException e) {
        return Optional.ofNullable(e.getClientID())
                .map(Identifier::getValue)
                .map(OAuth2ClientId::oAuth2ClientId)
                .orElse(null);
    }

    private static State toState(ParseException e) {
        return Optional.ofNullable(e.getState())
                .map(Identifier::getValue)
                .map(State::state)
                .orElse(null);
    }

    /**
     * Throwing here means the class cannot be instantiated even through reflection.
     */
    private AuthorizationCodeRequestParser() {
        throw new AssertionError();
    }
}
