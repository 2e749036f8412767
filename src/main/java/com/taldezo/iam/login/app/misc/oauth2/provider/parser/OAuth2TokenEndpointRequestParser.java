/*
 * Turns one token endpoint HTTP request into the handler that will answer it. The public entry
 * copies the raw parameters into a fresh request bean, rejects a blank grant type, and then routes
 * on the grant type. For authorization_code and refresh_token it first authenticates the client
 * and builds the matching handler. Any other value, and any failed client check, yields an error
 * handler instead. The client check combines the parsed authentication payload with the client_id
 * parameter, loads the client and rejects locked clients. Every dependency is held as a Provider
 * and resolved with get() only at the point of use; subclasses reuse the protected steps and
 * getters.
 */
package com.taldezo.iam.login.app.misc.oauth2.provider.parser;

import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.locking.LockInfo;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.login.app.misc.oauth2.OAuth2Utils;
import com.taldezo.iam.login.app.misc.oauth2.provider.servlet.OAuth2ProviderAuthzCodeExchangeRequestHandler;
import com.taldezo.iam.login.app.misc.oauth2.provider.servlet.OAuth2ProviderRefreshRequestHandler;
import com.taldezo.iam.login.app.misc.oauth2.provider.servlet.OAuth2ProviderRequestHandler;
import com.taldezo.iam.login.app.misc.oauth2.provider.servlet.OAuth2ProviderRequestHandler.OAuth2TokenEndpointState;
import com.taldezo.iam.login.app.misc.oauth2.provider.servlet.v3.OAuth2TechnicalErrorRequestHandler;
import com.taldezo.iam.oauth2.api.domain.model.clientauthentication.OAuth2AuthClientId;
import com.taldezo.iam.oauth2.api.domain.model.clientauthentication.OAuth2ClientAuthenticationPayload;
import com.taldezo.iam.oauth2.api.domain.model.http.OAuth2HttpRequest;
import com.taldezo.iam.oauth2.api.domain.service.clientauthentication.OAuth2ClientAuthenticationParser;
import com.taldezo.iam.oauth2.domain.model.OAuth2Param;
import com.taldezo.iam.oauth2.domain.model.client.OAuth2Client;
import com.taldezo.iam.oauth2.domain.model.client.OAuth2ClientLoader;
import com.taldezo.iam.oauth2.domain.model.codegrant.OAuth2CodeGrantRequestParserSettings;
import com.taldezo.iam.oauth2.domain.model.logger.IntegrationLoggerFactory;
import com.taldezo.iam.oauth2.domain.model.logging.OAuth2TokenRepresentation;
import com.taldezo.iam.oauth2.domain.model.provider.OAuth2TokenEndpointRequestBean;
import com.taldezo.iam.oauth2.domain.model.validation.OAuth2Error;
import com.taldezo.iam.oauth2.domain.service.clientauthentication.OAuth2ClientAuthenticationService;
import com.taldezo.iam.oauth2.domain.service.codegrant.OAuth2CodeGrantTokenManager;
import com.google.common.base.Preconditions;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.servlet.http.HttpServletRequest;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

import static com.taldezo.iam.base.misc.log.LogUtil.logSafeQuote;
import static com.taldezo.iam.base.misc.log.LogUtil.logSafeString;
import static com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId.oAuth2ClientId;
import static com.taldezo.iam.oauth2.domain.model.logging.OAuth2LogTypes.OAUTH2_MESSAGE;
import static com.taldezo.iam.oauth2.domain.model.validation.OAuth2Error.INVALID_REQUEST;
import static com.taldezo.iam.oauth2.domain.model.validation.OAuth2Error.UNSUPPORTED_GRANT_TYPE;

/**
 * Parser for incoming requests to the token endpoint.
 *
 */
public class OAuth2TokenEndpointRequestParser {

    /**
     * Each of these Providers is resolved with get() only when a request needs it, never in the
     * constructor, so construction does not depend on the target objects.
     */
    private final Provider<IntegrationLoggerFactory> loggerFactory;
    private final Provider<OAuth2CodeGrantRequestParserSettings> requestParserSettings;
    private final Provider<OAuth2ClientAuthenticationParser<OAuth2ClientAuthenticationPayload>> clientAuthenticationParser;
    private final Provider<OAuth2ClientAuthenticationService<OAuth2ClientAuthenticationPayload>> authenticationService;
    private final Provider<OAuth2TokenRepresentation> tokenRepresentation;
    private final Provider<OAuth2ClientLoader> clientLoader;
    private final Provider<OAuth2CodeGrantTokenManager> tokenManager;

    @Inject
    public OAuth2TokenEndpointRequestParser(Provider<IntegrationLoggerFactory> loggerFactory,
                                            Provider<OAuth2CodeGrantRequestParserSettings> requestParserSettings,
                                            Provider<OAuth2ClientAuthenticationParser<OAuth2ClientAuthenticationPayload>> clientAuthenticationParser,
                                            Provider<OAuth2ClientAuthenticationService<OAuth2ClientAuthenticationPayload>> authenticationService,
                                            Provider<OAuth2TokenRepresentation> tokenRepresentation,
                                            Provider<OAuth2ClientLoader> clientLoader,
                                            Provider<OAuth2CodeGrantTokenManager> tokenManager) {
        this.loggerFactory = loggerFactory;
        this.requestParserSettings = requestParserSettings;
        this.clientAuthenticationParser = clientAuthenticationParser;
        this.authenticationService = authenticationService;
        this.tokenRepresentation = tokenRepresentation;
        this.clientLoader = clientLoader;
        this.tokenManager = tokenManager;
    }

    /**
     * The order matters here: parse, log, then validate the grant type. The error return comes
     * before any routing, which is what lets getTokenEndpointHandler assume a non-null grant type.
     */
    public OAuth2ProviderRequestHandler getRequestHandler(OAuth2TokenEndpointState state) {
        OAuth2CodeGrantRequestParserSettings settings = requestParserSettings.get();

        OAuth2TokenEndpointRequestBean requestBean = new OAuth2TokenEndpointRequestBean();
        // The bean gets its own tokenRepresentation.get() result; the handler built later receives
        // the result of a separate get() call.
        requestBean.setTokenRepresentation(tokenRepresentation.get());

        parseRequest(state.request(), requestBean);
        getLogger().debug("OAuth 2.0 request received with the following parameters:\n" + requestBean);

        // check the grant type
        Optional<OAuth2TechnicalErrorRequestHandler> errorHandler = validateGrantType(requestBean, state);
        if (errorHandler.isPresent()) {
            return errorHandler.get();
        } else {
            return getRequestHandler(state, settings, requestBean);
        }
    }

    /**
     * Adds nothing but a call to getTokenEndpointHandler with the same arguments.
     */
    private OAuth2ProviderRequestHandler getRequestHandler(OAuth2TokenEndpointState state,
                                                           OAuth2CodeGrantRequestParserSettings settings,
                                                           OAuth2TokenEndpointRequestBean requestBean) {
        return getTokenEndpointHandler(state, settings, requestBean);
    }

    private OAuth2ProviderRequestHandler getTokenEndpointHandler(OAuth2TokenEndpointState state,
                                                                 OAuth2CodeGrantRequestParserSettings settings,
                                                                 OAuth2TokenEndpointRequestBean requestBean) {
        String grantType = requestBean.getGrantType();
        // Throws IllegalStateException on null. It cannot fire through getRequestHandler, because
        // validateGrantType has already rejected null and blank values.
        Preconditions.checkState(grantType != null, "Grant type is expected to be present at this point.");
        // The comparison is exact and case-sensitive. For example, "Authorization_Code" or "
        // refresh_token" with a leading space falls through to the unsupported_grant_type branch.
        if (OAuth2Utils.GRANT_TYPE_AUTHORIZATION_CODE.equals(grantType)) {
            // Client authentication runs only for the two supported grants, so an unknown grant
            // type is reported without touching the client. Only emptiness is checked; the
            // resolved client ID reaches the handler through the bean, which was updated during
            // validation.
            Optional<OAuth2Client> client = parseClientAuthenticationAndGetClient(state.oAuth2HttpRequest(), requestBean);
            if (client.isEmpty()) {
                // No description is passed, so the specific reason (missing ID, mismatch, unknown
                // or locked client) appears only in the log.
                return newErrorHandler(state, OAuth2Error.INVALID_CLIENT);
            }
            // Only this branch passes settings.redirectUriVerifier(); the refresh handler is built
            // without it.
            return new OAuth2ProviderAuthzCodeExchangeRequestHandler(
                settings.redirectUriVerifier(),
                state,
                settings.requestHandlerSettings(),
                requestBean,
                authenticationService.get(),
                tokenRepresentation.get(),
                clientLoader.get(),
                tokenManager.get()

            );
        } else if (OAuth2Utils.GRANT_TYPE_REFRESH.equals(grantType)) {
            Optional<OAuth2Client> client = parseClientAuthenticationAndGetClient(state.oAuth2HttpRequest(), requestBean);
            if (client.isEmpty()) {
                return newErrorHandler(state, OAuth2Error.INVALID_CLIENT);
            }
            return new OAuth2ProviderRefreshRequestHandler(state,
                settings.requestHandlerSettings(),
                requestBean,
                authenticationService.get(),
                tokenRepresentation.get(),
                clientLoader.get(),
                tokenManager.get());
        } else {
            // The grant type comes straight from the request, so it is passed through
            // logSafeString before going into the message.
            String errorDescription = "Invalid token endpoint request: provided grant_type (" + logSafeString(grantType) + ") invalid.";
            getLogger().info(errorDescription);
            // The same text that was logged is handed to the error handler as its description.
            return newErrorHandler(state, UNSUPPORTED_GRANT_TYPE, errorDescription);
        }
    }

    private OAuth2TechnicalErrorRequestHandler newErrorHandler(OAuth2TokenEndpointState state, OAuth2Error errorCode) {
        return new OAuth2TechnicalErrorRequestHandler(state, errorCode);
    }

    private OAuth2TechnicalErrorRequestHandler newErrorHandler(OAuth2TokenEndpointState state, OAuth2Error errorCode, String description) {
        return new OAuth2TechnicalErrorRequestHandler(state, errorCode, description);
    }

    /**
     * Gets the logger.
     *
     * @return the logger
     */
    protected ELogger getLogger() {
        // A new logger is created through the factory on every call, not cached in a field.
        return loggerFactory.get().create(OAuth2TokenEndpointRequestParser.class);
    }

    /**
     * All OAuth 2.0 related requests have a request type.
     * Grant type has to be listed.
     *
     * @param requestBean the request bean
     * @param state       the current token endpoint state
     * @return an OAuth2TechnicalErrorRequestHandler, if the request is invalid. Otherwise empty.
     */
    final protected Optional<OAuth2TechnicalErrorRequestHandler> validateGrantType(OAuth2TokenEndpointRequestBean requestBean, OAuth2TokenEndpointState state) {
        // isNotBlank rejects null, "" and whitespace-only values such as "  ". The stored value is
        // not trimmed, though, so " refresh_token" passes here and only fails later at the exact
        // match.
        boolean hasGrantType = StringUtils.isNotBlank(requestBean.getGrantType());
        if (hasGrantType) {
            return Optional.empty();
        }

        // The message names the grant_type parameter through LogUtil.quote, and it is used both
        // for the log and as the error description.
        String errorDescription = "Token endpoint request is missing parameter " + LogUtil.quote(OAuth2Param.GRANT_TYPE.getParameterName());
        getLogger().info(errorDescription);
        return Optional.of(newErrorHandler(state, INVALID_REQUEST, errorDescription));
    }

    /**
     * Only copies parameters into the bean, without validating any of them; the grant type is set
     * first and the remaining fields after it.
     */
    protected void parseRequest(HttpServletRequest request, OAuth2TokenEndpointRequestBean parameterBean) {
        setRequestType(request, parameterBean);
        setRequestDependentParameters(request, parameterBean);
    }

    private void setRequestDependentParameters(HttpServletRequest request, OAuth2TokenEndpointRequestBean parameterBean) {
        // client_id alone is trimmed to null, so "  " becomes null and " abc " becomes "abc". The
        // redirect URI, code and refresh token are stored exactly as sent, including null when
        // absent.
        parameterBean.setClientIdFromRequest(StringUtils.trimToNull(request.getParameter(OAuth2Param.CLIENT_ID.getParameterName())));
        parameterBean.setRedirectUriFromRequest(request.getParameter(OAuth2Param.REDIRECT_URI.getParameterName()));
        extractPkceParameters(request, parameterBean);
        parameterBean.setAuthorizationCode(request.getParameter(OAuth2Param.AUTHZ_CODE.getParameterName()));
        parameterBean.setRefreshToken(request.getParameter(OAuth2Param.REFRESH_TOKEN.getParameterName()));
    }

    /**
     * The code verifier is set only when the parameter is present; when it is absent, the bean
     * keeps whatever default it has. A present but empty value is stored as Optional.of("").
     */
    private void extractPkceParameters(HttpServletRequest request, OAuth2TokenEndpointRequestBean parameterBean) {
        String codeVerifier = request.getParameter(OAuth2Param.PKCE_CODE_VERIFIER.getParameterName());
        if (codeVerifier != null) {
            parameterBean.setPkceCodeVerifier(Optional.of(codeVerifier));
        }
    }

    private void setRequestType(HttpServletRequest request, OAuth2TokenEndpointRequestBean parameterBean) {
        parameterBean.setGrantType(request.getParameter(OAuth2Param.GRANT_TYPE.getParameterName()));
    }

    /**
     * If the client authentication is valid, returns a valid {@link OAuth2Client}. If the incoming HTTP request contains
     * an authentication.
     * Also promotes the clientIdFromRequest to a known {@code ClientId} in the bean.
     *
     * @param request       the incoming HTTP request for the token endpoint
     * @param parameterBean the request bean
     * @return the client if the authentication was successfully verified, otherwise empty
     */
    final protected Optional<OAuth2Client> parseClientAuthenticationAndGetClient(OAuth2HttpRequest request, OAuth2TokenEndpointRequestBean parameterBean) {
        // If the request carries no recognisable client authentication, the bean's payload is left
        // unset and validation relies on the client_id parameter alone.
        clientAuthenticationParser.get().parse(request).ifPresent(parameterBean::authenticationPayload);
        return validateAndGetClientIdOnTokenEndpoint(parameterBean);
    }

    /**
     * Validate the client (Optional) ID from the incoming request to the token endpoint.
     */
    private Optional<OAuth2Client> validateAndGetClientIdOnTokenEndpoint(OAuth2TokenEndpointRequestBean requestBean) {
        // There are two possible sources for the client ID: the trimmed client_id parameter and
        // the ID inside the parsed authentication payload. Either, both or neither may be present.
        Optional<String> clientIdFromRequestParameters = Optional.ofNullable(requestBean.getClientIdFromRequest());
        Optional<OAuth2AuthClientId> clientIdFromAuthentication = requestBean.authenticationPayload()
                                                                             .flatMap(OAuth2ClientAuthenticationPayload::clientId);

        if (clientIdFromRequestParameters.isEmpty() && clientIdFromAuthentication.isEmpty()) {
            getLogger().warn(OAUTH2_MESSAGE, "Invalid OAuth 2.0 request: No Client ID as request parameters nor authentication.");
            return Optional.empty();
        }

        // When both sources are present they must match exactly, case-sensitively. For example,
        // parameter "app" against authenticated "App" is rejected.
        if (clientIdFromRequestParameters.isPresent()
            && clientIdFromAuthentication.isPresent()
            && !Strings.CS.equals(clientIdFromRequestParameters.get(), clientIdFromAuthentication.get().id())) {
            getLogger().warn(OAUTH2_MESSAGE, "Invalid OAuth 2.0 request: Client ID " + logSafeQuote(clientIdFromRequestParameters.get())
                             + " from request parameter does not match Client ID from authentication: "
                             + logSafeQuote(clientIdFromAuthentication.get().id()));
            return Optional.empty();
        }

        // The request parameter wins, and the authenticated ID is used only when the parameter is
        // absent. The final get() cannot fail, because the first check guarantees at least one
        // source.
        String clientId = clientIdFromRequestParameters.or(() -> clientIdFromAuthentication.map(OAuth2AuthClientId::id)).get();
        // tryLoadClient gives an empty Optional for an unknown ID, which becomes an empty result
        // here.
        Optional<OAuth2Client> client = clientLoader.get().tryLoadClient(oAuth2ClientId(clientId));
        if (client.isEmpty()) {
            getLogger().warn(OAUTH2_MESSAGE, String.format("Invalid OAuth 2.0 request: Client with ID %s not found",
                                                           logSafeQuote(clientId)));
            return Optional.empty();
        }

        // Any lock rejects the client, whatever its reason; the reason is only logged.
        Optional<LockInfo> lockInfo = client.get().lockInfo();
        if (lockInfo.isPresent()) {
            getLogger().warn(OAUTH2_MESSAGE, String.format("Invalid OAuth 2.0 request: Client with ID %s is locked with reason %s.",
                                                           logSafeQuote(clientId), logSafeQuote(lockInfo.get().getLockReason())));
            return Optional.empty();
        }

        // The resolved ID is written back so that requests that identified the client only through
        // authentication also end up with it in the bean, before it is promoted to the known
        // client ID.
        requestBean.setClientIdFromRequest(clientId);
        requestBean.promoteClientIdToKnownClientId();

        return client;
    }

    /**
     * These getters hand the Providers themselves to subclasses, which call get() at their own
     * point of use.
     */
    @SuppressFBWarnings(justification = "generated code")
    protected Provider<OAuth2CodeGrantRequestParserSettings> getRequestParserSettings() {
        return requestParserSettings;
    }

    @SuppressFBWarnings(justification = "generated code")
    protected Provider<OAuth2ClientAuthenticationService<OAuth2ClientAuthenticationPayload>> getAuthenticationService() {
        return authenticationService;
    }

    @SuppressFBWarnings(justification = "generated code")
    protected Provider<OAuth2TokenRepresentation> getTokenRepresentation() {
        return tokenRepresentation;
    }

    @SuppressFBWarnings(justification = "generated code")
    protected Provider<OAuth2ClientLoader> getClientLoader() {
        return clientLoader;
    }

    @SuppressFBWarnings(justification = "generated code")
    protected Provider<OAuth2CodeGrantTokenManager> getTokenManager() {
        return tokenManager;
    }
}
