/*
 * Handles one client credentials grant request as a chain of steps, each of which either returns
 * an error result or passes on to the next. The steps are: parse the request, authenticate the
 * client from its payload, load the client and reject it if locked, check the requested scope
 * against the named scope policy, then issue an access token and wrap it in a token response.
 * Dependencies are held as Providers and resolved with get() at each point of use, not at
 * construction. One logger is created per request and passed down through the private steps.
 * Failures come back as result objects rather than exceptions.
 */
package com.taldezo.iam.login.app.misc.oauth2.provider.servlet.v3.clientcredentialsgrant;

import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.locking.LockInfo;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.login.app.misc.oauth2.provider.parser.OAuth2ClientCredentialsGrantRequest;
import com.taldezo.iam.login.app.misc.oauth2.provider.parser.OAuth2ClientCredentialsGrantRequestParser;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2Scope;
import com.taldezo.iam.oauth2.api.domain.model.clientauthentication.OAuth2ClientAuthentication;
import com.taldezo.iam.oauth2.api.domain.model.clientauthentication.OAuth2ClientAuthenticationPayload;
import com.taldezo.iam.oauth2.domain.model.client.OAuth2Client;
import com.taldezo.iam.oauth2.domain.model.client.OAuth2ClientLoader;
import com.taldezo.iam.oauth2.domain.model.clientcredentialsgrant.OAuth2ClientCredentialsGrantTokenFactory;
import com.taldezo.iam.oauth2.domain.model.logger.IntegrationLoggerFactory;
import com.taldezo.iam.oauth2.domain.model.logging.OAuth2LogTypes;
import com.taldezo.iam.oauth2.domain.model.scopepolicy.ScopePolicyInput;
import com.taldezo.iam.oauth2.domain.model.token.OAuth2ClientCredentialsGrantAccessToken;
import com.taldezo.iam.oauth2.domain.service.clientauthentication.OAuth2ClientAuthenticationService;
import com.taldezo.iam.oauth2.domain.service.scopepolicy.ScopePolicy;
import com.nimbusds.oauth2.sdk.AccessTokenResponse;
import com.nimbusds.oauth2.sdk.ErrorObject;
import com.nimbusds.oauth2.sdk.OAuth2Error;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.token.AccessToken;
import com.nimbusds.oauth2.sdk.token.BearerAccessToken;
import com.nimbusds.oauth2.sdk.token.Tokens;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.inject.Provider;
import jakarta.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * Implementation of {@link OAuth2V3ClientCredentialsGrantRequestHandler} that processes an OAuth 2.0 client credentials
 * grant request.
 */
public class OAuth2V3ClientCredentialsGrantRequestHandlerImpl implements OAuth2V3ClientCredentialsGrantRequestHandler {

    /**
     * Name of the {@link ScopePolicy} to use in the handling of client credentials grants.
     */
    public static final String CLIENT_CREDENTIALS_GRANT_SCOPE_POLICY = "CLIENT_CREDENTIALS_GRANT_SCOPE_POLICY";

    private final Provider<IntegrationLoggerFactory> loggerFactory;
    private final Provider<OAuth2ClientCredentialsGrantRequestParser> clientCredentialsGrantRequestParser;
    /**
     * Bound by the name CLIENT_CREDENTIALS_GRANT_SCOPE_POLICY rather than by type alone, so this
     * policy is chosen separately from other ScopePolicy bindings.
     */
    private final Provider<ScopePolicy> scopePolicy;
    private final Provider<OAuth2ClientAuthenticationService<OAuth2ClientAuthenticationPayload>> authenticationService;
    private final Provider<OAuth2ClientLoader> clientLoader;
    private final Provider<OAuth2ClientCredentialsGrantTokenFactory> tokenFactory;

    /**
     * Creates a request handler object.
     */
    @Inject
    public OAuth2V3ClientCredentialsGrantRequestHandlerImpl(
            Provider<IntegrationLoggerFactory> loggerFactory,
            Provider<OAuth2ClientCredentialsGrantRequestParser> clientCredentialsGrantRequestParser,

            @Named(CLIENT_CREDENTIALS_GRANT_SCOPE_POLICY) Provider<ScopePolicy> scopePolicy,
            Provider<OAuth2ClientAuthenticationService<OAuth2ClientAuthenticationPayload>> authenticationService,
            Provider<OAuth2ClientLoader> clientLoader,
            Provider<OAuth2ClientCredentialsGrantTokenFactory> tokenFactory
    ) {
        this.loggerFactory = loggerFactory;
        this.clientCredentialsGrantRequestParser = clientCredentialsGrantRequestParser;
        this.scopePolicy = scopePolicy;
        this.authenticationService = authenticationService;
        this.clientLoader = clientLoader;
        this.tokenFactory = tokenFactory;
    }

    @Override
    public OAuth2V3ClientCredentialsGrantRequestHandlerResult handleRequest(HttpServletRequest request) {
        // Created once per call and handed to every later step, so all warnings and info lines of
        // one request go through the same logger.
        ELogger logger = loggerFactory.get().create(OAuth2V3ClientCredentialsGrantRequestHandlerImpl.class);

        // parse request...
        OAuth2ClientCredentialsGrantRequestParser.ParseResult parseResult = clientCredentialsGrantRequestParser.get().parse(request);

        // The parser is expected to fill exactly one of request or error. With a request, the
        // whole rest of the chain runs inside map and its result is returned. A parse result with
        // neither throws IllegalStateException.
        return parseResult.getRequest().map(r -> handleSuccessParseResult(r, logger))
                .orElseGet(() -> {
                    // ..., return the parse error if parsing fails...
                    return OAuth2V3ClientCredentialsGrantRequestHandlerResult.clientCredentialsGrantErrorResult(parseResult.getError().orElseThrow(() -> new IllegalStateException("parse error must be present")));
                });
    }

    private OAuth2V3ClientCredentialsGrantRequestHandlerResult handleSuccessParseResult(OAuth2ClientCredentialsGrantRequest clientCredentialsGrantRequest, ELogger logger) {
        // ..., return invalid client error if authentication payload not present or authentication not successful...
        Optional<OAuth2ClientAuthenticationPayload> payload = clientCredentialsGrantRequest.getAuthenticationPayload();
        // A missing payload and a failed authorization both leave an empty Optional after flatMap,
        // so both end as INVALID_CLIENT, and neither writes a log line.
        return payload.flatMap(authenticationService.get()::authorize)
                .map(authentication -> handleAuthenticatedClient(clientCredentialsGrantRequest, authentication, logger))
                .orElseGet(() -> OAuth2V3ClientCredentialsGrantRequestHandlerResult.clientCredentialsGrantErrorResult(OAuth2Error.INVALID_CLIENT));
    }

    private OAuth2V3ClientCredentialsGrantRequestHandlerResult handleAuthenticatedClient(OAuth2ClientCredentialsGrantRequest clientCredentialsGrantRequest, OAuth2ClientAuthentication authentication, ELogger logger) {
        // ..., check existence of client, return invalid client error if client doesn't exist...
        OAuth2ClientId clientId = clientCredentialsGrantRequest.getClientId();
        // The lookup uses the client ID carried by the parsed request; the authentication object
        // is only passed on to token issuance.
        Optional<OAuth2Client> clientOpt = clientLoader.get().tryLoadClient(clientId);
        if (clientOpt.isEmpty()) {
            // The ID is passed through logSafeQuote before being formatted into the message; the
            // caller receives the same INVALID_CLIENT error as for an authentication failure.
            logger.warn(OAuth2LogTypes.OAUTH2_MESSAGE, String.format("Invalid OAuth 2.0 request: Client with ID %s not found", LogUtil.logSafeQuote(clientId)));
            return OAuth2V3ClientCredentialsGrantRequestHandlerResult.clientCredentialsGrantErrorResult(OAuth2Error.INVALID_CLIENT);
        }

        // ..., check client lock, return error if client is locked...
        Optional<LockInfo> lockInfo = clientOpt.get().lockInfo();
        // A present LockInfo means the client is locked. The lock reason appears only in the log;
        // the response carries LOCKED_UNAUTHORIZED_CLIENT, i.e. the unauthorized_client code with
        // the description "Client locked".
        if (lockInfo.isPresent()) {
            logger.warn(OAuth2LogTypes.OAUTH2_MESSAGE, String.format("Invalid OAuth 2.0 request: Client with ID %s is locked with reason %s.", LogUtil.logSafeQuote(clientId), LogUtil.logSafeQuote(lockInfo.get().getLockReason())));
            return OAuth2V3ClientCredentialsGrantRequestHandlerResult.clientCredentialsGrantErrorResult(OAuth2V3ClientCredentialsGrantRequestHandlerResult.LOCKED_UNAUTHORIZED_CLIENT);
        }

        return handleAuthorizedClient(clientCredentialsGrantRequest, authentication, clientOpt.get(), logger);
    }

    /**
     * The requested scope is copied into a local list so the variable can be reassigned below to
     * the policy's processed scopes.
     */
    private OAuth2V3ClientCredentialsGrantRequestHandlerResult handleAuthorizedClient(OAuth2ClientCredentialsGrantRequest clientCredentialsGrantRequest, OAuth2ClientAuthentication authentication, OAuth2Client client, ELogger logger) {
        // ... check scope policy of requested scope, return invalid scope error on scope policy violation...
        List<OAuth2Scope> scope = List.copyOf(clientCredentialsGrantRequest.getRequestedScope());
        // The policy judges the requested scope alone; the client's allowed scopes only come in at
        // processScopes. For the log, an empty request is written as "empty scope" instead of an
        // empty quoted string, otherwise the names are joined with spaces, e.g. "read write".
        if (!scopePolicy.get().isValidRequestedScope(scope)) {
            logger.info(OAuth2LogTypes.OAUTH2_MESSAGE, "Invalid OAuth 2.0 client credentials grant request: invalid requested scope (scope policy violated): " + (scope.isEmpty() ? "empty scope" : LogUtil.logSafeQuote(String.join(" ", OAuth2Scope.convertToScopeNames(scope)))));
            return OAuth2V3ClientCredentialsGrantRequestHandlerResult.clientCredentialsGrantErrorResult(OAuth2Error.INVALID_SCOPE);
        }

        // ..., process scopes and create the access token...
        scope = scopePolicy.get().processScopes(new ScopePolicyInput(scope, client.allowedScopes()));
        // Set.copyOf collapses duplicate scopes and drops list order before issuance. The Tokens
        // below get a null refresh token, so the success response carries only the access token.
        OAuth2ClientCredentialsGrantAccessToken accessToken = tokenFactory.get().issueAccessToken(client, authentication, Set.copyOf(scope));
        // Create response without a refresh token
        AccessTokenResponse accessTokenResponse = new AccessTokenResponse(new Tokens(mapToBearerAccessToken(accessToken), null));

        // ...and send response.
        return OAuth2V3ClientCredentialsGrantRequestHandlerResult.clientCredentialsGrantSuccessResult(accessTokenResponse);
    }

    /**
     * The lifetime is passed as whole seconds from getSeconds, so a 90.5 second lifetime becomes
     * 90. The scope comes from the issued token, not from the request.
     */
    private static AccessToken mapToBearerAccessToken(OAuth2ClientCredentialsGrantAccessToken accessToken) {
        return new BearerAccessToken(accessToken.getTokenString(), accessToken.getTokenLifetime().getSeconds(), scope(accessToken.getScopeValues()));
    }

    /**
     * Each OAuth2Scope contributes its name(); since the input is a Set, the order of names in the
     * resulting Scope follows that set's iteration order.
     */
    private static Scope scope(Set<OAuth2Scope> scopeValues) {
        return new Scope(scopeValues.stream().map(OAuth2Scope::name).toArray(String[]::new));
    }
}
