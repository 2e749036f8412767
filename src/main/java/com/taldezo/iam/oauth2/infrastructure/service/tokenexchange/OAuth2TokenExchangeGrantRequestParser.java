/*
 * Turns an HTTP token request into an OAuth2TokenExchangeGrantRequest, or into an
 * OAuth2TokenExchangeErrorResponse describing why it was rejected. parse first checks the raw
 * grant_type and audience parameters, then lets the Nimbus SDK parse the request into a
 * TokenRequest, parses client authentication, resolves the client ID and finally maps the grant's
 * fields onto the domain request. Every rejection goes through parseError, which logs a debug line
 * and wraps the OAuth2 error code and description; every success goes through parseSuccess, which
 * logs the request with tokens rendered by OAuth2TokenRepresentation. Collaborators are held as
 * Providers and resolved at each use rather than once at construction.
 */
package com.taldezo.iam.oauth2.infrastructure.service.tokenexchange;

import com.taldezo.iam.base.api.infrastructure.uri.ExternalUriInfo;
import com.taldezo.iam.base.misc.result.Result;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2Scope;
import com.taldezo.iam.oauth2.api.domain.model.clientauthentication.OAuth2ClientAuthenticationPayload;
import com.taldezo.iam.oauth2.api.domain.model.tokenexchange.OAuth2TokenExchangeGrantRequest;
import com.taldezo.iam.oauth2.api.domain.model.tokenexchange.OAuth2TokenExchangeRawToken;
import com.taldezo.iam.oauth2.api.domain.model.tokenexchange.OAuth2TokenExchangeTargetAudience;
import com.taldezo.iam.oauth2.api.domain.model.tokenexchange.OAuth2TokenExchangeTargetResource;
import com.taldezo.iam.oauth2.api.domain.model.tokenexchange.OAuth2TokenExchangeTokenType;
import com.taldezo.iam.oauth2.api.domain.service.clientauthentication.OAuth2ClientAuthenticationParser;
import com.taldezo.iam.oauth2.domain.model.logger.IntegrationLoggerFactory;
import com.taldezo.iam.oauth2.domain.model.logging.OAuth2TokenRepresentation;
import com.taldezo.iam.oauth2.domain.model.tokenexchange.OAuth2TokenExchangeErrorResponse;
import com.taldezo.iam.oauth2.domain.model.validation.OAuth2Error;
import com.taldezo.iam.oauth2.infrastructure.request.OAuth2HttpServletRequestWrapper;
import com.nimbusds.oauth2.sdk.AuthorizationGrant;
import com.nimbusds.oauth2.sdk.GrantType;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.TokenRequest;
import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.nimbusds.oauth2.sdk.id.Audience;
import com.nimbusds.oauth2.sdk.token.TokenTypeURI;
import com.nimbusds.oauth2.sdk.tokenexchange.TokenExchangeGrant;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import static com.taldezo.iam.base.misc.log.LogUtil.logSafeQuote;
import static com.taldezo.iam.base.misc.log.LogUtil.logSafeString;
import static com.taldezo.iam.oauth2.domain.model.OAuth2Param.GRANT_TYPE;
import static com.taldezo.iam.oauth2.domain.model.tokenexchange.OAuth2TokenExchangeErrorResponse.tokenExchangeErrorResponse;
import static com.taldezo.iam.oauth2.domain.model.validation.OAuth2Error.INVALID_CLIENT;
import static com.taldezo.iam.oauth2.domain.model.validation.OAuth2Error.INVALID_GRANT;
import static com.taldezo.iam.oauth2.domain.model.validation.OAuth2Error.INVALID_REQUEST;
import static com.taldezo.iam.oauth2.domain.model.validation.OAuth2Error.SERVER_ERROR;
import static com.taldezo.iam.oauth2.infrastructure.service.OAuth2GrantRequestParserUtils.getClientId;
import static com.nimbusds.oauth2.sdk.http.JakartaServletUtils.createHTTPRequest;

/**
 * Parser and validator for Token Exchange Grant requests.
 */
public final class OAuth2TokenExchangeGrantRequestParser {

    // Token Exchange specific grant type
    private static final String GRANT_TYPE_TOKEN_EXCHANGE = GrantType.TOKEN_EXCHANGE.getValue();
    /**
     * Put in front of the description in every debug line written by parseError.
     */
    static final String PARSE_ERROR_MESSAGE_PREFIX = "Invalid Token Exchange Grant request: ";
    /**
     * Put in front of the summary in the debug line written by parseSuccess.
     */
    static final String PARSE_SUCCESS_MESSAGE_PREFIX = "Token Exchange Grant Request received: ";
    // parameter name for audience
    private static final String AUDIENCE = "audience";

    /**
     * Each Provider is resolved with get() at the point of use, so a fresh lookup happens on every
     * parse call, including one per log line for the logger factory.
     */
    private final Provider<IntegrationLoggerFactory> loggerFactory;
    private final Provider<OAuth2ClientAuthenticationParser<OAuth2ClientAuthenticationPayload>> authenticationParser;
    private final Provider<OAuth2TokenRepresentation> tokenRepresentation;
    private final Provider<ExternalUriInfo> externalUriInfo;

    @Inject
    public OAuth2TokenExchangeGrantRequestParser(
            final Provider<IntegrationLoggerFactory> loggerFactory, final Provider<OAuth2ClientAuthenticationParser<OAuth2ClientAuthenticationPayload>> authenticationParser,
            final Provider<OAuth2TokenRepresentation> tokenRepresentation, final Provider<ExternalUriInfo> externalUriInfo
    ) {
        this.loggerFactory = loggerFactory;
        this.authenticationParser = authenticationParser;
        this.tokenRepresentation = tokenRepresentation;
        this.externalUriInfo = externalUriInfo;
    }

    /**
     * Parses and validates the HTTP request as an OAuth2 Token Exchange Grant request and returns an
     * {@link OAuth2TokenExchangeGrantRequest} containing the request information.
     *
     * @param servletRequest the HTTP request to parse as an OAuth 2.0 Grant request
     * @return a result object containing either an {@link OAuth2TokenExchangeGrantRequest} in case of success
     *         or a {@link OAuth2TokenExchangeErrorResponse} in case of failure
     */
    public Result<OAuth2TokenExchangeGrantRequest, OAuth2TokenExchangeErrorResponse> parse(final HttpServletRequest servletRequest) {
        // A missing grant_type yields null, which never equals the expected value, so the request
        // fails with INVALID_GRANT before any SDK parsing or client authentication is attempted.
        if (!GRANT_TYPE_TOKEN_EXCHANGE.equals(servletRequest.getParameter(GRANT_TYPE.getParameterName()))) {
            return parseError(INVALID_GRANT, "The grant type is invalid.");
        }
        // Only an audience that is present but empty is rejected here; an absent audience returns
        // null, passes this check and ends up as an empty audience list.
        if ("".equals(servletRequest.getParameter(AUDIENCE))) {
            return parseError(INVALID_REQUEST, "The audience parameter is empty.");
        }

        try {
            // The SDK reads the request and may throw IOException or ParseException; both are
            // mapped to error responses by the catch blocks below instead of escaping parse.
            final TokenRequest tokenRequest = extractTokenExchangeRequest(servletRequest);

            final AuthorizationGrant authorizationGrant = tokenRequest.getAuthorizationGrant();
            // The parsed grant can still be of another type even after the grant_type check, in
            // which case the same INVALID_GRANT response as above is returned.
            if (authorizationGrant instanceof final TokenExchangeGrant tokenExchangeGrant) {
                // Client authentication is parsed from a wrapper that also carries the external
                // URI information; the payload may be empty and is passed both to client ID
                // resolution and into the built request.
                final Optional<OAuth2ClientAuthenticationPayload> authenticationPayload = authenticationParser.get()
                    .parse(new OAuth2HttpServletRequestWrapper(servletRequest, externalUriInfo.get()));

                // An empty client ID becomes INVALID_CLIENT; otherwise the attributes are
                // converted, and because parseSuccess is applied with mapResult it runs, and logs,
                // only when scope validation also succeeds.
                return getClientId(servletRequest, authenticationPayload)
                    .map(id -> parseTokenExchangeRequestAttributes(tokenRequest,
                        tokenExchangeGrant,
                        id,
                        authenticationPayload).mapResult(this::parseSuccess))
                    .orElseGet(() -> parseError(INVALID_CLIENT, "Client could not be identified."));
            } else {
                return parseError(INVALID_GRANT, "The grant type is invalid.");
            }
        } catch (final IOException e) {
            // IOException from reading the request is reported as SERVER_ERROR, with the exception
            // message as the error description.
            return parseError(SERVER_ERROR, e.getMessage());
        } catch (final ParseException | IllegalArgumentException e) {
            // Parse and argument errors become INVALID_REQUEST; the exception message is returned
            // to the caller as the description and logged through logSafeString.
            return parseError(INVALID_REQUEST, e.getMessage());
        }
    }

    private Result<OAuth2TokenExchangeGrantRequest, OAuth2TokenExchangeErrorResponse> parseTokenExchangeRequestAttributes(
            final TokenRequest tokenRequest,
            final TokenExchangeGrant tokenExchangeGrant,
            final OAuth2ClientId clientId,
            final Optional<OAuth2ClientAuthenticationPayload> authenticationPayload
    ) {
        // Scope validation is the only step here that can fail; if it does, the failure is
        // returned as is and the builder is never called.
        return getScope(tokenRequest)
                .mapResult(scopes -> OAuth2TokenExchangeGrantRequest.builder()
                        .clientId(clientId)
                        .authenticationPayload(authenticationPayload)
                        .resource(getResource(tokenRequest))
                        .audience(getAudience(tokenExchangeGrant))
                        .scope(scopes)
                        .requestedTokenType(getRequestedTokenType(tokenExchangeGrant))
                        .subjectToken(getSubjectToken(tokenExchangeGrant))
                        .actorToken(getActorToken(tokenExchangeGrant))
                        .customParameters(tokenRequest.getCustomParameters())
                        .build());
    }

    /**
     * A null resource list from the SDK is replaced by an empty list, so the builder is always
     * given a list.
     */
    private List<OAuth2TokenExchangeTargetResource> getResource(final TokenRequest tokenRequest) {
        return OAuth2TokenExchangeTargetResource.convertToResources(
                Optional.ofNullable(tokenRequest.getResources())
                        .orElse(List.of()));
    }

    /**
     * Audience values are turned into strings first; a null result is replaced by an empty list
     * before conversion.
     */
    private List<OAuth2TokenExchangeTargetAudience> getAudience(final TokenExchangeGrant tokenExchangeGrant) {
        return OAuth2TokenExchangeTargetAudience.convertToAudiences(
                Optional.ofNullable(Audience.toStringList(tokenExchangeGrant.getAudience()))
                        .orElse(List.of()));
    }

    /**
     * A missing scope parameter gives an empty token list, which passes validation and is
     * converted like any other list.
     */
    private Result<Set<OAuth2Scope>, OAuth2TokenExchangeErrorResponse> getScope(final TokenRequest tokenRequest) {
        final List<String> scopeTokens = Optional.ofNullable(tokenRequest.getScope())
                .map(Scope::toStringList)
                .orElse(List.of());

        // A single disallowed token fails the whole request; for example, scope "read write"
        // yields the tokens "read" and "write", and both must pass isAllowedScopeName.
        if (scopeTokens.stream().anyMatch(name -> !OAuth2Scope.isAllowedScopeName(name))) {
            return Result.failure(OAuth2TokenExchangeErrorResponse.tokenExchangeErrorResponse(
                    INVALID_REQUEST,
                    "OAuth 2.0 scope does not conform the RFC6749 specification."));
        }

        return Result.result(OAuth2Scope.convertToScopes(scopeTokens));
    }

    /**
     * An absent requested_token_type stays an empty Optional instead of defaulting to some type.
     */
    private Optional<OAuth2TokenExchangeTokenType> getRequestedTokenType(final TokenExchangeGrant tokenExchangeGrant) {
        return Optional.ofNullable(tokenExchangeGrant.getRequestedTokenType())
                .map(TokenTypeURI::getURI)
                .map(OAuth2TokenExchangeTokenType::of);
    }

    /**
     * The subject token value and its type URI are read directly from the grant and combined into
     * one raw token.
     */
    private OAuth2TokenExchangeRawToken getSubjectToken(final TokenExchangeGrant tokenExchangeGrant) {
        return OAuth2TokenExchangeRawToken.builder()
                .value(tokenExchangeGrant.getSubjectToken().getValue())
                .type(OAuth2TokenExchangeTokenType.of(tokenExchangeGrant.getSubjectTokenType().getURI()))
                .build();
    }

    /**
     * The actor token type is read only after the actor token is known to be non-null; without an
     * actor token the result is empty.
     */
    private Optional<OAuth2TokenExchangeRawToken> getActorToken(final TokenExchangeGrant tokenExchangeGrant) {
        return Optional.of(tokenExchangeGrant)
                .filter(teg -> teg.getActorToken() != null)
                .map(teg -> OAuth2TokenExchangeRawToken.builder()
                        .value(teg.getActorToken().getValue())
                        .type(OAuth2TokenExchangeTokenType.of(teg.getActorTokenType().getURI()))
                        .build());
    }

    /**
     * createHTTPRequest copies the servlet request, including its body, into a Nimbus HTTPRequest,
     * which is where an IOException can arise.
     */
    private TokenRequest extractTokenExchangeRequest(final HttpServletRequest servletRequest) throws IOException, ParseException {
        final HTTPRequest httpRequest = createHTTPRequest(servletRequest);
        return TokenRequest.parse(httpRequest);
    }

    /**
     * Builds one debug line; subject and actor token values go through tokenRepresentation instead
     * of being logged as received, and every value is quoted with logSafeQuote.
     */
    private OAuth2TokenExchangeGrantRequest parseSuccess(final OAuth2TokenExchangeGrantRequest tokenExchangeGrantRequest) {
        final StringBuilder logMessage = new StringBuilder().append(PARSE_SUCCESS_MESSAGE_PREFIX)
            .append("clientId: ")
            .append(logSafeQuote(tokenExchangeGrantRequest.getClientId().id()))
            .append(", subject token: ")
            .append(logSafeQuote(tokenRepresentation.get().apply(tokenExchangeGrantRequest.getSubjectToken().getValue())))
            .append(", subject token type: ")
            .append(logSafeQuote(tokenExchangeGrantRequest.getSubjectToken().getType().toURI()));
        // Actor token fields appear in the log line only when an actor token was sent.
        if (tokenExchangeGrantRequest.getActorToken().isPresent()) {
            logMessage.append(", actor token: ")
                .append(logSafeQuote(tokenRepresentation.get().apply(tokenExchangeGrantRequest.getActorToken().get().getValue())))
                .append(", actor token type: ")
                .append(logSafeQuote(tokenExchangeGrantRequest.getActorToken().get().getType().toURI()));
        }
        logMessage.append(", resource: ")
                .append(logSafeQuote(tokenExchangeGrantRequest.getResource().stream()
                        .map(OAuth2TokenExchangeTargetResource::resource)
                        .toList()))
                .append(", audience: ")
                .append(logSafeQuote(tokenExchangeGrantRequest.getAudience().stream()
                        .map(OAuth2TokenExchangeTargetAudience::audience)
                        .toList()));
        // The requested token type segment is appended only when present; otherwise an empty
        // string is added, leaving the line unchanged.
        logMessage.append(tokenExchangeGrantRequest.getRequestedTokenType()
                .map(type -> ", requested token type: " + logSafeQuote(type.toURI()))
                .orElse(""));
        getLogger().debug(logMessage.toString());
        // Returns its input unchanged so it can be used as a pass-through mapping step inside
        // mapResult.
        return tokenExchangeGrantRequest;
    }

    private Result<OAuth2TokenExchangeGrantRequest, OAuth2TokenExchangeErrorResponse> parseError(
            final OAuth2Error error, final String errorDescription) {
        // The same description is logged through logSafeString and placed unchanged into the error
        // response.
        getLogger().debug(PARSE_ERROR_MESSAGE_PREFIX + logSafeString(errorDescription));
        return Result.failure(tokenExchangeErrorResponse(error, errorDescription));
    }

    private ELogger getLogger() {
        // A logger is created from the factory on every call instead of being cached in a field.
        return loggerFactory.get().create(OAuth2TokenExchangeGrantRequestParser.class);
    }

}
