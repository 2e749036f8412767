/*
 * Turns an HTTP token-exchange grant request into either an issued access token or an error
 * response. handleRequest parses the request, and handleSuccessParseResult then authenticates the
 * client from the request's payload. handleAuthenticatedClient then loads the client by ID,
 * rejects a missing or locked client, and hands issuing to the token issuing service. Every
 * dependency is reached through a provider when it is used. Each rejection is built by failure
 * from an OAuth2 error, a description and an HTTP status.
 */
package com.taldezo.iam.oauth2.infrastructure.service.tokenexchange;

import static com.taldezo.iam.oauth2.domain.model.tokenexchange.OAuth2TokenExchangeErrorResponse.tokenExchangeErrorResponse;
import static com.taldezo.iam.oauth2.domain.model.validation.OAuth2Error.INVALID_CLIENT;
import static com.taldezo.iam.oauth2.domain.model.validation.OAuth2Error.UNAUTHORIZED_CLIENT;
import static jakarta.servlet.http.HttpServletResponse.SC_BAD_REQUEST;
import static jakarta.servlet.http.HttpServletResponse.SC_UNAUTHORIZED;

import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.base.misc.result.Result;
import com.taldezo.iam.common.api.domain.model.locking.LockInfo;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId;
import com.taldezo.iam.oauth2.api.domain.model.clientauthentication.OAuth2ClientAuthentication;
import com.taldezo.iam.oauth2.api.domain.model.clientauthentication.OAuth2ClientAuthenticationPayload;
import com.taldezo.iam.oauth2.api.domain.model.tokenexchange.OAuth2TokenExchangeGrantRequest;
import com.taldezo.iam.oauth2.domain.model.client.OAuth2Client;
import com.taldezo.iam.oauth2.domain.model.client.OAuth2ClientLoader;
import com.taldezo.iam.oauth2.domain.model.logger.IntegrationLoggerFactory;
import com.taldezo.iam.oauth2.domain.model.logging.OAuth2LogTypes;
import com.taldezo.iam.oauth2.domain.model.tokenexchange.OAuth2TokenExchangeErrorResponse;
import com.taldezo.iam.oauth2.domain.model.tokenexchange.OAuth2TokenExchangeGrantAccessToken;
import com.taldezo.iam.oauth2.domain.model.validation.OAuth2Error;
import com.taldezo.iam.oauth2.domain.service.clientauthentication.OAuth2ClientAuthenticationService;
import com.taldezo.iam.oauth2.domain.service.token.OAuth2V3TokenExchangeGrantRequestHandler;
import com.taldezo.iam.oauth2.domain.service.tokenexchange.OAuth2TokenExchangeTokenIssuingService;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.servlet.http.HttpServletRequest;

import java.util.Optional;

public final class OAuth2V3TokenExchangeGrantRequestHandlerImpl implements OAuth2V3TokenExchangeGrantRequestHandler {

    private final Provider<IntegrationLoggerFactory> loggerFactory;

    private final Provider<OAuth2TokenExchangeGrantRequestParser> tokenExchangeGrantRequestParser;

    private final Provider<OAuth2TokenExchangeTokenIssuingService> tokenIssuingService;

    private final Provider<OAuth2ClientAuthenticationService<OAuth2ClientAuthenticationPayload>> authenticationService;

    private final Provider<OAuth2ClientLoader> clientLoader;

    @Inject
    public OAuth2V3TokenExchangeGrantRequestHandlerImpl(Provider<IntegrationLoggerFactory> loggerFactory,
            Provider<OAuth2TokenExchangeGrantRequestParser> tokenExchangeGrantRequestParser,
            Provider<OAuth2TokenExchangeTokenIssuingService> tokenIssuingService,
            Provider<OAuth2ClientAuthenticationService<OAuth2ClientAuthenticationPayload>> authenticationService,
            Provider<OAuth2ClientLoader> clientLoader) {
        this.loggerFactory = loggerFactory;
        this.tokenExchangeGrantRequestParser = tokenExchangeGrantRequestParser;
        this.tokenIssuingService = tokenIssuingService;
        this.authenticationService = authenticationService;
        this.clientLoader = clientLoader;
    }

    /**
     * A parse failure already carries an error response and is passed on as a failure unchanged.
     * Only a successful parse goes on to authentication.
     */
    @Override
    public Result<OAuth2TokenExchangeGrantAccessToken, OAuth2TokenExchangeErrorResponse> handleRequest(HttpServletRequest request) {
        return tokenExchangeGrantRequestParser.get()
                .parse(request)
                .mapResult(this::handleSuccessParseResult)
                .orMapFailure(Result::failure);
    }

    /**
     * A missing authentication payload and an empty result from the authentication service both
     * end in INVALID_CLIENT with status 401. The two cases produce the same response.
     */
    private Result<OAuth2TokenExchangeGrantAccessToken, OAuth2TokenExchangeErrorResponse> handleSuccessParseResult(OAuth2TokenExchangeGrantRequest grantRequest) {
        return grantRequest.getAuthenticationPayload()
                .flatMap(authenticationPayload -> authenticationService.get().authorize(authenticationPayload))
                .map(auth -> handleAuthenticatedClient(grantRequest, auth))
                .orElseGet(() -> failure(INVALID_CLIENT, "Client authentication failed", SC_UNAUTHORIZED));
    }

    /**
     * Runs only after authentication has succeeded. The client is looked up by the ID in the grant
     * request, not taken from the authentication result.
     */
    private Result<OAuth2TokenExchangeGrantAccessToken, OAuth2TokenExchangeErrorResponse> handleAuthenticatedClient(
            OAuth2TokenExchangeGrantRequest grantRequest, OAuth2ClientAuthentication authentication) {
        OAuth2ClientId clientId = grantRequest.getClientId();
        Optional<OAuth2Client> client = clientLoader.get().tryLoadClient(clientId);
        if (client.isEmpty()) {
            getLogger().warn(OAuth2LogTypes.OAUTH2_MESSAGE, String.format("Invalid OAuth 2.0 request: Client with ID %s not found",
                    LogUtil.logSafeQuote(clientId)));
            // An unknown client gets 401 INVALID_CLIENT, the same error and status as failed
            // authentication.
            return failure(INVALID_CLIENT, "Invalid client", SC_UNAUTHORIZED);
        }
        Optional<LockInfo> lockInfo = client.get().lockInfo();
        // Any lock info blocks the request, whatever its reason; the reason is only logged. A
        // locked client gets UNAUTHORIZED_CLIENT with status 400, unlike the 401 given to unknown
        // or unauthenticated clients.
        if (lockInfo.isPresent()) {
            getLogger().warn(OAuth2LogTypes.OAUTH2_MESSAGE, String.format("Invalid OAuth 2.0 request: Client with ID %s is locked with reason %s.",
                    LogUtil.logSafeQuote(clientId), LogUtil.logSafeQuote(lockInfo.get().getLockReason())));
            return failure(UNAUTHORIZED_CLIENT, "Client locked", SC_BAD_REQUEST);
        }
        // The issuing service receives the loaded client, the authentication and the full grant
        // request. Its result is returned as it is, including any failure it produces.
        return tokenIssuingService.get()
                .issueAccessToken(client.get(), authentication, grantRequest);
    }

    /**
     * For example, failure(INVALID_CLIENT, "Invalid client", SC_UNAUTHORIZED) yields a failed
     * Result whose error response holds INVALID_CLIENT, that description and status 401.
     */
    private static Result<OAuth2TokenExchangeGrantAccessToken, OAuth2TokenExchangeErrorResponse> failure(OAuth2Error error, String description, int statusCode) {
        return Result.failure(tokenExchangeErrorResponse(error, description, statusCode));
    }

    /**
     * Asks the factory for a new logger on every call and caches nothing, unlike the lazily stored
     * logger in the validation service.
     */
    private ELogger getLogger() {
        return loggerFactory.get().create(OAuth2V3TokenExchangeGrantRequestHandlerImpl.class);
    }
}
