/*
 * Turns an HTTP servlet request into a ParseResult carrying either a client credentials grant
 * request or an OAuth2 error object. parse checks the HTTP method and grant_type, then wraps the
 * request and runs the injected client authentication parser. Next it reads the space-separated
 * scope parameter and resolves the client id from the request and the authentication payload. The
 * grant is built only when that id is found. Every outcome is logged at debug level, and all
 * dependencies are fetched through Providers at the point of use rather than at construction.
 */
package com.taldezo.iam.login.app.misc.oauth2.provider.parser;

import com.taldezo.iam.base.api.infrastructure.uri.ExternalUriInfo;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.core.misc.util.ServletUtils;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.login.app.misc.oauth2.OAuth2Utils;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2Scope;
import com.taldezo.iam.oauth2.api.domain.model.clientauthentication.OAuth2ClientAuthenticationPayload;
import com.taldezo.iam.oauth2.api.domain.model.http.OAuth2HttpRequest;
import com.taldezo.iam.oauth2.api.domain.service.clientauthentication.OAuth2ClientAuthenticationParser;
import com.taldezo.iam.oauth2.domain.model.OAuth2Param;
import com.taldezo.iam.oauth2.domain.model.logger.IntegrationLoggerFactory;
import com.taldezo.iam.oauth2.domain.model.validation.OAuth2Error;
import com.taldezo.iam.oauth2.infrastructure.request.OAuth2HttpServletRequestWrapper;
import com.taldezo.iam.oauth2.infrastructure.service.OAuth2GrantRequestParserUtils;
import com.google.common.base.Splitter;
import com.nimbusds.oauth2.sdk.ErrorObject;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.servlet.http.HttpServletRequest;

import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import lombok.Getter;

import org.apache.commons.lang3.StringUtils;

/**
 * Parses a Client Credentials Grant Request.
 */
public final class OAuth2ClientCredentialsGrantRequestParser {

    /**
     * Package-private prefixes that start the debug log messages for failed and successful parses.
     */
    final static String PARSE_ERROR_MESSAGE_PREFIX = "Invalid Client Credentials Grant request: ";
    final static String PARSE_SUCCESS_MESSAGE_PREFIX = "Client Credentials Grant Request received: ";
    private final Provider<IntegrationLoggerFactory> loggerFactory;
    private final Provider<OAuth2ClientAuthenticationParser<OAuth2ClientAuthenticationPayload>> clientAuthenticationParser;
    private final Provider<ExternalUriInfo> externalUriInfo;

    @Inject
    public OAuth2ClientCredentialsGrantRequestParser(Provider<IntegrationLoggerFactory> loggerFactory,
            Provider<OAuth2ClientAuthenticationParser<OAuth2ClientAuthenticationPayload>> clientAuthenticationParser,
            Provider<ExternalUriInfo> externalUriInfo) {
        this.loggerFactory = loggerFactory;
        this.clientAuthenticationParser = clientAuthenticationParser;
        this.externalUriInfo = externalUriInfo;
    }

    /**
     * Checks run in order and the first failure is returned, so a non-POST request with a wrong
     * grant type reports invalid_request, not invalid_grant.
     */
    public ParseResult parse(HttpServletRequest request) {

        if (!ServletUtils.isPOST(request)) {
            return parseError(OAuth2Error.INVALID_REQUEST, "Only HTTP POST is allowed.");
        }

        // A missing grant_type parameter is null, which fails this equals check and gives
        // invalid_grant.
        if (!OAuth2Utils.GRANT_TYPE_CLIENT_CREDENTIALS.equals(request.getParameter(OAuth2Param.GRANT_TYPE.getParameterName()))) {
            return parseError(OAuth2Error.INVALID_GRANT, "The grant type is invalid.");
        }

        // The wrapper adapts the servlet request to the OAuth2HttpRequest form the client
        // authentication parser takes, together with the external URI info.
        OAuth2HttpRequest oauth2Request = new OAuth2HttpServletRequestWrapper(request, externalUriInfo.get());
        Optional<OAuth2ClientAuthenticationPayload> authenticationPayload = clientAuthenticationParser.get()
                .parse(oauth2Request);

        // Scopes are parsed before the client is identified, so they are computed even when the
        // result is invalid_client.
        Set<OAuth2Scope> scope = parseScope(request);

        // An empty client id Optional becomes an invalid_client error; otherwise the grant keeps
        // the same payload Optional that was used to find the id.
        return OAuth2GrantRequestParserUtils.getClientId(request, authenticationPayload)
                .map(id -> parseSuccess(authenticationPayload, scope, id))
                .orElseGet(() -> parseError(OAuth2Error.INVALID_CLIENT, "Client could not be identified."));

    }

    private ParseResult parseSuccess(Optional<OAuth2ClientAuthenticationPayload> authenticationPayload,
            Set<OAuth2Scope> scope, OAuth2ClientId id) {
        // Client id and scope list pass through LogUtil.logSafeQuote before they are added to the
        // message.
        getLogger().debug(PARSE_SUCCESS_MESSAGE_PREFIX + "clientId: " + LogUtil.logSafeQuote(id) + ", scope: "
                + LogUtil.logSafeQuote(scopeLogString(scope)));
        return new ParseResult(OAuth2ClientCredentialsGrantRequest.builder()
                .authenticationPayload(authenticationPayload).clientId(id).requestedScope(scope).build());
    }

    private ParseResult parseError(OAuth2Error error, String errorDescription) {
        getLogger().debug(PARSE_ERROR_MESSAGE_PREFIX + errorDescription);
        // The OAuth2Error is reduced to its parameter value, which becomes the error code in the
        // ParseResult.
        return new ParseResult(error.getParameterValue(), errorDescription);
    }

    /**
     * A new logger is created from the factory on each call.
     */
    private ELogger getLogger() {
        return loggerFactory.get().create(OAuth2ClientCredentialsGrantRequestParser.class);
    }

    /**
     * Builds a log string such as "[read,write]" for scopes read and write, in set iteration
     * order.
     */
    private static String scopeLogString(Set<OAuth2Scope> scope) {
        return scope.stream().map(OAuth2Scope::name).collect(Collectors.joining(",", "[", "]"));
    }

    /**
     * Returns an empty immutable set when the parameter is missing or only whitespace.
     */
    private static Set<OAuth2Scope> parseScope(HttpServletRequest request) {
        String scope = request.getParameter(OAuth2Param.SCOPE.getParameterName());
        if (StringUtils.isNotBlank(scope)) {
            // "read  write read" splits into read, write, read. Repeated spaces leave no empty
            // entries, and the LinkedHashSet keeps first-seen order.
            return StreamSupport
                    .stream(Splitter.on(' ').omitEmptyStrings().trimResults().split(scope).spliterator(), false)
                    .map(OAuth2Scope::of)
                    .collect(Collectors.toCollection(LinkedHashSet::new));
        } else {
            return Set.of();
        }
    }

    /**
     * Values built by parse set exactly one of request or error; callers check which Optional is
     * present.
     */
    @Getter
    public final static class ParseResult {

        private final Optional<OAuth2ClientCredentialsGrantRequest> request;

        private final Optional<ErrorObject> error;

        public ParseResult(OAuth2ClientCredentialsGrantRequest request) {
            // ofNullable means a null argument leaves both request and error empty.
            this.request = Optional.ofNullable(request);
            this.error = Optional.empty();
        }

        /**
         * The code and description are wrapped in a Nimbus ErrorObject for the OAuth2 error
         * response.
         */
        public ParseResult(String errorCode, String errorDescription) {
            this.request = Optional.empty();
            this.error = Optional.of(new ErrorObject(errorCode, errorDescription));
        }
    }
}
