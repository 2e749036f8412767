/*
 * Handles a request to the authorization endpoint, reading the query string either as an OpenID
 * Connect Authentication Request or as an OAuth 2.0 Authorization Request, depending on the
 * configured endpoint mode. Each path parses the request and checks it against the
 * pushed-authorization-request settings. When it carries a request_uri, the stored pushed request
 * replaces it. The request is then validated, the scope policy is applied, and a new
 * authentication flow starts for the application chosen by flow selection; a session updater
 * stores the request and raises a consent red flag. Every failure becomes a failed FlowResult,
 * which may carry the client redirect URI and form-post parameters needed to return an OAuth 2.0
 * error to the client.
 */
package com.taldezo.iam.authentication.application.service.oauth2;

import com.taldezo.iam.authentication.application.service.ApplicationAccessService;
import com.taldezo.iam.authentication.application.service.InternalApplicationAccessService;
import com.taldezo.iam.base.misc.result.Result;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.api.domain.model.flow.ApplicationId;
import com.taldezo.iam.flow.api.domain.model.flow.FlowResult;
import com.taldezo.iam.flow.api.domain.model.redflag.RedFlag;
import com.taldezo.iam.flow.api.domain.model.step.StepError;
import com.taldezo.iam.flow.api.domain.model.step.StepResultBuilder;
import com.taldezo.iam.flow.domain.model.result.FlowResultImpl;
import com.taldezo.iam.flow.impl.domain.model.step.DefaultStepResultFactory;
import com.taldezo.iam.oauth2.api.domain.model.AuthorizationServerId;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2Scope;
import com.taldezo.iam.oauth2.domain.model.AuthorizationErrorResult;
import com.taldezo.iam.oauth2.domain.model.OAuth2RequestedResponseMode;
import com.taldezo.iam.oauth2.domain.model.OAuth2Response;
import com.taldezo.iam.oauth2.domain.model.OAuth2ResponseMode;
import com.taldezo.iam.oauth2.domain.model.State;
import com.taldezo.iam.oauth2.domain.model.authentication.OpenIdConnectLoginHintFlowHandler;
import com.taldezo.iam.oauth2.domain.model.authentication.OpenIdConnectUiLocaleFlowHandler;
import com.taldezo.iam.oauth2.domain.model.authorization.OAuth2AuthorizationEndpointMode;
import com.taldezo.iam.oauth2.domain.model.client.OAuth2Client;
import com.taldezo.iam.oauth2.domain.model.client.OAuth2ClientLoader;
import com.taldezo.iam.oauth2.domain.model.codegrant.AuthorizationCodeRequestParser;
import com.taldezo.iam.oauth2.domain.model.codegrant.OAuth2AuthorizationCodeGrantFlowSessionAttribute;
import com.taldezo.iam.oauth2.domain.model.codegrant.OAuth2AuthorizationCodeGrantRequestParseException;
import com.taldezo.iam.oauth2.domain.model.codegrant.OAuth2AuthorizationRequest;
import com.taldezo.iam.oauth2.domain.model.codegrant.OAuth2AuthorizationRequestAttributes;
import com.taldezo.iam.oauth2.domain.model.codegrant.OAuth2OidcAuthorizationRequest;
import com.taldezo.iam.oauth2.domain.model.codegrant.OAuth2OidcAuthorizationRequestAttributes;
import com.taldezo.iam.oauth2.domain.model.codegrant.OpenIdConnectAuthenticationRequest;
import com.taldezo.iam.oauth2.domain.model.codegrant.OpenIdConnectAuthenticationRequestAttributes;
import com.taldezo.iam.oauth2.domain.model.codegrant.PromptValue;
import com.taldezo.iam.oauth2.domain.model.par.OAuth2ParRequestRepository;
import com.taldezo.iam.oauth2.domain.model.par.OAuth2ParRequestUri;
import com.taldezo.iam.oauth2.domain.model.response.OAuth2ErrorResponseBuilder;
import com.taldezo.iam.oauth2.domain.model.scopepolicy.ScopePolicyInput;
import com.taldezo.iam.oauth2.domain.model.settings.OAuth2OidcAuthorizationCodeGrantSettings;
import com.taldezo.iam.oauth2.domain.model.validation.OAuth2Error;
import com.taldezo.iam.oauth2.domain.service.OAuth2ApplicationFlowSelection;
import com.taldezo.iam.oauth2.domain.service.OpenIdProviderUserAgentStateService;
import com.taldezo.iam.oauth2.domain.service.codegrant.CommonAuthorizationCodeRequestValidator;
import com.taldezo.iam.oauth2.domain.service.codegrant.OAuth2AuthorizationCodeRequestValidator;
import com.taldezo.iam.oauth2.domain.service.codegrant.OpenIdConnectAuthenticationCodeRequestValidator;
import com.taldezo.iam.oauth2.domain.service.codegrant.OpenIdConnectUserSessionValidationService;
import com.taldezo.iam.oauth2.domain.service.scopepolicy.ScopePolicy;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.inject.Provider;

import lombok.Builder;

import java.net.URI;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Function;

import static com.taldezo.iam.authentication.application.service.oauth2.OAuth2AuthorizationService.OAuth2AuthorizationEndpointErrors.OAUTH2_AUTHORIZATION_SERVER_INVALID_AUTHORIZATION_REQUEST;
import static com.taldezo.iam.authentication.application.service.oauth2.OAuth2AuthorizationService.OAuth2AuthorizationEndpointErrors.OAUTH2_AUTHORIZATION_SERVER_REAUTHENTICATION_REQUIRED;
import static com.taldezo.iam.base.misc.log.LogUtil.logSafeQuote;
import static com.taldezo.iam.base.misc.log.LogUtil.quote;
import static com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId.oAuth2ClientId;
import static com.taldezo.iam.oauth2.domain.model.OAuth2ResponseMode.QUERY_STRING;
import static com.taldezo.iam.oauth2.domain.model.logging.OAuth2LogTypes.OAUTH2_MESSAGE;
import static com.taldezo.iam.oauth2.domain.model.validation.OAuth2Error.INVALID_REQUEST;
import static com.taldezo.iam.oauth2.domain.model.validation.OAuth2Error.INVALID_SCOPE;
import static com.taldezo.iam.oauth2.domain.model.validation.OAuth2Error.REQUEST_URI_NOT_SUPPORTED;
import static java.util.function.Function.identity;

/**
 * The OAuth 2.0 / OpenID Connect Authorization service contains business logic to decide how to authenticate the user authorizing a third-party
 * application.
 */
public class OAuth2AuthorizationService {

    private static final ELogger LOG = ELoggerFactory.getLogger(OAuth2AuthorizationService.class);

    /**
     * Key under which the BCP 47 language tag of the resolved UI locale is added to the additional
     * attributes of the returned FlowResult.
     */
    private static final String UI_LOCALE_ADDITIONAL_ATTR_KEY = "uiLocale";

    /**
     * Indicates that an OAuth 2.0 Authorization Code Grant requires user consent before an authorization code can be issued.
     */
    private static final RedFlag OAUTH_2_CONSENT_REQUIRED = new RedFlag("OAUTH2_CONSENT_REQUIRED");

    /**
     * Every dependency is held as a Provider, and get() is called at each use rather than once in
     * the constructor. Each collaborator is therefore resolved at call time, not fixed when this
     * service is built.
     */
    private final Provider<AuthorizationServerId> authorizationServerId;
    private final Provider<OAuth2AuthorizationEndpointMode> endpointMode;
    private final Provider<OAuth2AuthorizationCodeRequestValidator> oauth2RequestValidator;
    private final Provider<OpenIdConnectAuthenticationCodeRequestValidator> oidcRequestValidator;
    private final Provider<CommonAuthorizationCodeRequestValidator> commonRequestValidator;
    private final Provider<OAuth2ClientLoader> clientLoader;
    private final Provider<ApplicationAccessService> applicationAccessService;
    private final Provider<OAuth2ApplicationFlowSelection> flowSelection;
    private final Provider<OpenIdConnectUiLocaleFlowHandler> uiLocaleHandler;
    /**
     * The handler itself is optional: when the Optional is empty, both login-hint steps are
     * skipped even if the request carries a login_hint.
     */
    private final Provider<Optional<OpenIdConnectLoginHintFlowHandler>> loginHintHandler;
    private final Provider<OpenIdProviderUserAgentStateService> userAgentStateService;
    private final Provider<OpenIdConnectUserSessionValidationService> userSessionValidationService;
    /**
     * Scope policy bound under the name AUTHORIZATION_GRANT_SCOPE_POLICY. It reduces the requested
     * scopes using the client's allowed scopes.
     */
    private final Provider<ScopePolicy> scopePolicy;
    /**
     * Read for three decisions: whether an empty scope set is acceptable, whether pushed
     * authorization requests are enabled, and whether they are required.
     */
    private final Provider<OAuth2OidcAuthorizationCodeGrantSettings> settings;
    private final Provider<OpenIdConnectPromptNoneFlowResultHandler> openIdConnectPromptNoneFlowResultHandler;
    private final Provider<OAuth2ParRequestRepository> parRequestRepository;

    /**
     * Used both by dependency injection and by the Lombok builder. It only stores the providers;
     * none of them is resolved here.
     */
    @Inject
    @Builder
    public OAuth2AuthorizationService(Provider<AuthorizationServerId> authorizationServerId,
                                      Provider<OAuth2AuthorizationEndpointMode> endpointMode,
                                      Provider<OAuth2AuthorizationCodeRequestValidator> oauth2RequestValidator,
                                      Provider<OpenIdConnectAuthenticationCodeRequestValidator> oidcRequestValidator,
                                      Provider<CommonAuthorizationCodeRequestValidator> commonRequestValidator,
                                      Provider<OAuth2ClientLoader> clientLoader,
                                      Provider<ApplicationAccessService> applicationAccessService,
                                      Provider<OAuth2ApplicationFlowSelection> flowSelection,
                                      Provider<OpenIdConnectUiLocaleFlowHandler> uiLocaleHandler,
                                      Provider<Optional<OpenIdConnectLoginHintFlowHandler>> loginHintHandler,
                                      Provider<OpenIdProviderUserAgentStateService> userAgentStateService,
                                      Provider<OpenIdConnectUserSessionValidationService> userSessionValidationService,
                                      @Named("AUTHORIZATION_GRANT_SCOPE_POLICY") Provider<ScopePolicy> scopePolicy,
                                      Provider<OAuth2OidcAuthorizationCodeGrantSettings> settings,
                                      Provider<OpenIdConnectPromptNoneFlowResultHandler> openIdConnectPromptNoneFlowResultHandler,
                                      Provider<OAuth2ParRequestRepository> parRequestRepository) {
        this.authorizationServerId = authorizationServerId;
        this.endpointMode = endpointMode;
        this.oauth2RequestValidator = oauth2RequestValidator;
        this.oidcRequestValidator = oidcRequestValidator;
        this.commonRequestValidator = commonRequestValidator;
        this.clientLoader = clientLoader;
        this.applicationAccessService = applicationAccessService;
        this.flowSelection = flowSelection;
        this.uiLocaleHandler = uiLocaleHandler;
        this.loginHintHandler = loginHintHandler;
        this.userAgentStateService = userAgentStateService;
        this.userSessionValidationService = userSessionValidationService;
        this.scopePolicy = scopePolicy;
        this.settings = settings;
        this.openIdConnectPromptNoneFlowResultHandler = openIdConnectPromptNoneFlowResultHandler;
        this.parRequestRepository = parRequestRepository;
    }

    /**
     * Starts an application access depending on the endpoint mode.
     *
     * @param authorizationRequestQueryString If the endpoint mode is OIDC mode, an OpenID Connect Authentication Request is expected.
     *                                        If the endpoint mode is OAUTH2 mode, a OAuth 2.0 Authorization Request is expected.
     * @return The resulting {@link FlowResult}.
     */
    public FlowResult access(String authorizationRequestQueryString) {
        // The mode is read on every call. Because this is a switch expression over an enum, adding
        // a mode constant without a case here stops compilation.
        return switch (endpointMode.get()) {
            case OIDC -> authenticationRequest(authorizationRequestQueryString);
            case OAUTH2 -> authorizationRequest(authorizationRequestQueryString);
        };
    }

    /**
     * Starts an application access depending on the <code>authenticationRequestQueryString</code>.
     *
     * @param authenticationRequestQueryString The request query string to be parsed as OpenID Connect Authentication Code Grant Request.
     * @return The resulting {@link FlowResult}.
     */
    FlowResult authenticationRequest(String authenticationRequestQueryString) {
        // Ordinary entry point: false marks the request as not forwarded for prompt=none handling.
        // That flag ends up in the flow session attribute.
        return authenticationRequest(authenticationRequestQueryString, false);
    }

    /**
     * Order: parse, check PAR rules, optionally swap in the pushed request, resolve the UI locale,
     * validate, then scope policy and flow start. Any parse or PAR problem returns early through
     * mapParseException, before locale handling.
     */
    FlowResult authenticationRequest(String authenticationRequestQueryString, boolean isForwardedPromptNoneRequest) {
        OpenIdConnectAuthenticationRequest authenticationRequest;
        try {
            authenticationRequest = AuthorizationCodeRequestParser.parseOpenIdConnectAuthenticationRequest(authenticationRequestQueryString);
            // The PAR check runs on the request as received, before any pushed request is loaded.
            // A stored query string fetched by loadOriginalAuthenticationRequest replaces the
            // whole request and is not checked against the PAR settings again.
            validatePar(authenticationRequest);
            // True when the request carries a request_uri. Only then is the pushed request
            // fetched; otherwise the parsed request is used as is.
            if (authenticationRequest.impliesPushedAuthorizationRequest()) {
                authenticationRequest = loadOriginalAuthenticationRequest(authenticationRequest);
            }
        } catch (OAuth2AuthorizationCodeGrantRequestParseException parseException) {
            // Malformed requests are logged at warn level with the parser's message. The exception
            // is then turned into a failed FlowResult, possibly redirecting the error to the
            // client.
            LOG.warn(OAUTH2_MESSAGE, "Invalid OpenID Connect Authentication Code request: " + parseException.getMessage());
            return mapParseException(parseException);
        }
        // The locale is resolved before validation so that failed requests also report it. It is
        // attached to whatever result comes back, success or failure.
        Optional<Locale> updateLocale = uiLocaleHandler.get().determineLocaleAndUpdateCurrentLocale(authenticationRequest);

        // The validator yields either validated attributes or an AuthorizationErrorResult. A
        // validation failure becomes a failed FlowResult with the INVALID_AUTHORIZATION_REQUEST
        // step error, plus any error redirect the result carries.
        FlowResult flowResult = oidcRequestValidator.get().validate(authenticationRequest)
                .mapResult(requestAttributes -> handleValidatedRequest(requestAttributes, isForwardedPromptNoneRequest))
                .orMapFailure(OAuth2AuthorizationService::failure);
        // The attributes map of the already built FlowResult is modified in place. This also
        // covers failures from validation, scope policy or reauthentication.
        updateLocale.ifPresent(locale -> flowResult.additionalAttributes().put(UI_LOCALE_ADDITIONAL_ATTR_KEY, locale.toLanguageTag()));
        return flowResult;
    }

    /**
     * Loads the original Authorization Request from the storage, even though a new request is currently being processed.
     *
     * @param authenticationRequest Containing a <code>request_uri</code>.
     * @return Authorization Request stored at the request_uri
     * @throws OAuth2AuthorizationCodeGrantRequestParseException if the request could not be found.
     */
    private OpenIdConnectAuthenticationRequest loadOriginalAuthenticationRequest(OpenIdConnectAuthenticationRequest authenticationRequest) throws OAuth2AuthorizationCodeGrantRequestParseException {

        // Throws the same parse exception type as the parser, so a missing stored request is
        // handled exactly like a malformed request by the caller's catch block.
        String originalQueryString = getPushedAuthorizationRequest(authenticationRequest);

        // The stored query string is parsed from scratch. If it is itself malformed, the resulting
        // parse exception propagates to the caller.
        return AuthorizationCodeRequestParser.parseOpenIdConnectAuthenticationRequest(originalQueryString);
    }

    /**
     * Loads the original Authorization Request from the storage, even though a new request is currently being processed.
     *
     * @param authorizationRequest Containing a <code>request_uri</code>.
     * @return query string stored at the request_uri
     * @throws OAuth2AuthorizationCodeGrantRequestParseException if the request could not be found.
     */
    private String getPushedAuthorizationRequest(OAuth2AuthorizationRequest authorizationRequest) throws OAuth2AuthorizationCodeGrantRequestParseException {
        // Both callers reach this only after impliesPushedAuthorizationRequest returned true.
        // orElseThrow relies on that precondition to find a request URI.
        OAuth2ParRequestUri requestURI = authorizationRequest.getRequestURI().orElseThrow();
        // The stored entry is looked up by three values together: the client ID re-wrapped as an
        // OAuth2ClientId, this authorization server's ID and the request URI.
        final var originalQuery = parRequestRepository.get().getAndDelete(oAuth2ClientId(authorizationRequest.getClientId().id()), authorizationServerId.get(),
                requestURI);
        // No stored entry for these keys becomes a parse exception. The request_uri is quoted
        // log-safely in the message because it comes from the incoming request.
        if (originalQuery.isEmpty()) {
            throw new OAuth2AuthorizationCodeGrantRequestParseException(String.format(
                    "Pushed Authorization Request for request_uri=%s not found. Maybe it already expired?", logSafeQuote(requestURI)));
        }
        // Only the raw stored query string is returned; the caller parses it into the matching
        // request type.
        return originalQuery.get().queryString();
    }


    /**
     * Starts an application access depending on the <code>authorizationRequestQueryString</code>.
     * The <code>authorizationRequestQueryString</code> is expected to be an OAuth 2.0 Authorization Code Grant Request.
     *
     * @param authorizationRequestQueryString The query string to be parsed as OAuth 2.0 Authorization Code Grant Request.
     * @return The resulting {@link FlowResult}.
     */
    private FlowResult authorizationRequest(String authorizationRequestQueryString) {
        // parseAndValidate already turns its own failures into a FlowResult, so identity passes
        // them through. Only validated attributes reach handleValidatedRequest.
        return parseAndValidate(authorizationRequestQueryString) //
                .mapResult(this::handleValidatedRequest) //
                .orMapFailure(identity());
    }

    /**
     * OIDC-specific handling after validation. Compared with the OAuth 2.0 path, it adds the
     * reauthentication check, prompt=none failure handling and the login-hint callbacks around the
     * flow.
     */
    private FlowResult handleValidatedRequest(OpenIdConnectAuthenticationRequestAttributes authenticationRequest, boolean isForwardedPromptNoneRequest) {
        FlowResult flowResult = applyScopePolicyAndValidateResult(authenticationRequest) //
                .mapResult(scopes -> {
                    FlowResult result = access(authenticationRequest, scopes, isForwardedPromptNoneRequest);
                    // Example: with prompt=none, a flow that does not complete successfully is
                    // handed to the prompt-none handler. The callback lets that handler build an
                    // OAuth 2.0 error response to the client's effective redirect URI, wrapped as
                    // an INVALID_AUTHORIZATION_REQUEST failure. This branch returns before
                    // handleLoginHintAfterAccess.
                    if (authenticationRequest.prompt().contains(PromptValue.NONE) && !result.flowCompletedSuccessfully()) {
                        return openIdConnectPromptNoneFlowResultHandler.get().handleFailedFlowResultForPromptNone(result, (errorCode, errorDescription) ->
                                failure(OAUTH2_AUTHORIZATION_SERVER_INVALID_AUTHORIZATION_REQUEST, oauth2ErrorResult(authenticationRequest, errorCode, errorDescription)));
                    }
                    // Runs for every result except a failed prompt=none flow, so the login-hint
                    // handler also sees unsuccessful flows.
                    handleLoginHintAfterAccess(result, authenticationRequest);
                    return result;
                })
                .orMapFailure(OAuth2AuthorizationService::failure);
        return flowResult;
    }

    /**
     * The OAuth 2.0 path has no prompt, login-hint or user-session checks. It only applies the
     * scope policy and starts the flow.
     */
    private FlowResult handleValidatedRequest(OAuth2AuthorizationRequestAttributes authorizationRequest) {
        return applyScopePolicyAndValidateResult(authorizationRequest) //
                .mapResult(scopes -> access(authorizationRequest, scopes)) //
                .orMapFailure(OAuth2AuthorizationService::failure);
    }

    /**
     * Returns the scopes that survive the policy, or an INVALID_SCOPE error aimed at the client.
     * The result feeds the flow session attribute.
     */
    private Result<List<OAuth2Scope>, AuthorizationErrorResult> applyScopePolicyAndValidateResult(OAuth2OidcAuthorizationRequestAttributes request) {
        OAuth2Client oAuth2Client = clientLoader.get().loadClient(request.clientId());

        List<OAuth2Scope> scopes = applyScopePolicy(request, oAuth2Client);

        // valid empty scope?
        if (!settings.get().isAllowEmptyScope() && scopes.isEmpty() && oAuth2Client.alwaysGrantedScopes().isEmpty()) {
            // All three must hold: empty scope is disallowed, the policy returned no scopes, and
            // the client has no always-granted scopes. For example, if the policy returns an empty
            // list for a client whose always-granted list is non-empty, the request still passes
            // with an empty scope list.
            LOG.info(OAUTH2_MESSAGE, "Invalid OAuth 2.0 / OpenID Connect authorization request: empty requested scope after applying scope policy");
            return Result.failure(emptyScopeErrorResult(request));
        }
        // Only the policy output is returned; the client's always-granted scopes are not merged
        // into this list here.
        return Result.result(scopes);
    }

    private AuthorizationErrorResult emptyScopeErrorResult(OAuth2OidcAuthorizationRequestAttributes request) {
        // Error code INVALID_SCOPE with a fixed description, sent through the request's redirect
        // URI, state and response mode.
        return oauth2ErrorResult(request, INVALID_SCOPE, "Invalid requested scope");
    }

    /**
     * Builds the client-directed error response for an already validated request. If the client
     * can no longer be loaded, the builder step fails and its bare AuthorizationErrorResult passes
     * through unchanged.
     */
    private AuthorizationErrorResult oauth2ErrorResult(OAuth2OidcAuthorizationRequestAttributes request, OAuth2Error oAuth2Error, String errorDescription) {
        return errorResponseBuilder(request) //
                .mapResult(builder -> builder.buildResponse(oAuth2Error, errorDescription)) //
                .mapResult(AuthorizationErrorResult::errorResult) //
                .orMapFailure(Function.identity());
    }

    private List<OAuth2Scope> applyScopePolicy(OAuth2OidcAuthorizationRequestAttributes request, OAuth2Client oAuth2Client) {
        // The policy receives both the requested scopes and the client's allowed scopes in a
        // single input object.
        return scopePolicy.get().processScopes(new ScopePolicyInput(request.requestedScopes(), oAuth2Client.allowedScopes()));
    }

    /**
     * Both conditions are needed: a handler must be bound and the request must carry a login_hint.
     * Only the hint value is passed, not the whole request.
     */
    private void handleLoginHintBeforeAccess(OpenIdConnectAuthenticationRequestAttributes authenticationRequest) {
        if (loginHintHandler.get().isPresent() && authenticationRequest.loginHint().isPresent()) {
            loginHintHandler.get().get().beforeAccess(authenticationRequest.loginHint().get());
        }
    }

    /**
     * Same two conditions as before access, but the handler also receives the flow result produced
     * for this request.
     */
    private void handleLoginHintAfterAccess(FlowResult flowResult, OpenIdConnectAuthenticationRequestAttributes authenticationRequest) {
        if (loginHintHandler.get().isPresent() && authenticationRequest.loginHint().isPresent()) {
            loginHintHandler.get().get().afterAccess(flowResult, authenticationRequest.loginHint().get());
        }
    }

    /**
     * Parse and PAR problems return a FlowResult built by mapParseException. Validator failures
     * are wrapped as INVALID_AUTHORIZATION_REQUEST failures, so the failure side is always a
     * finished FlowResult.
     */
    private Result<OAuth2AuthorizationRequestAttributes, FlowResult> parseAndValidate(String authorizationRequestQueryString) {
        OAuth2AuthorizationRequest authorizationRequest;
        try {
            authorizationRequest = AuthorizationCodeRequestParser.parseOAuth2AuthorizationRequest(authorizationRequestQueryString);
            validatePar(authorizationRequest);
            if (authorizationRequest.impliesPushedAuthorizationRequest()) {
                authorizationRequest = loadOriginalAuthorizationRequest(authorizationRequest);
            }
        } catch (OAuth2AuthorizationCodeGrantRequestParseException parseException) {
            LOG.warn(OAUTH2_MESSAGE, "Invalid OAuth 2.0 Authorization Code request: " + parseException.getMessage());
            return Result.failure(mapParseException(parseException));
        }
        // Result.or replaces the failure branch. A validator AuthorizationErrorResult becomes a
        // failure(...) FlowResult, while a successful result passes through unchanged.
        return oauth2RequestValidator.get().validate(authorizationRequest)
                .or(authorizationErrorResult -> Result.failure(failure(authorizationErrorResult)));
    }

    /**
     * OAuth 2.0 counterpart of loadOriginalAuthenticationRequest. It fetches the stored query
     * string for the request_uri and parses it as an OAuth 2.0 Authorization Request.
     */
    private OAuth2AuthorizationRequest loadOriginalAuthorizationRequest(OAuth2AuthorizationRequest authorizationRequest) throws OAuth2AuthorizationCodeGrantRequestParseException {
        String originalQueryString = getPushedAuthorizationRequest(authorizationRequest);
        return AuthorizationCodeRequestParser.parseOAuth2AuthorizationRequest(originalQueryString);
    }

    /**
     * At most one check can throw, because the first needs a request_uri and the second needs it
     * absent. For example, with PAR required but not enabled, a request with request_uri gets
     * REQUEST_URI_NOT_SUPPORTED and one without gets INVALID_REQUEST, so every request is
     * rejected.
     */
    private void validatePar(OAuth2AuthorizationRequest authorizationRequest) throws OAuth2AuthorizationCodeGrantRequestParseException {
        if (parRequestedButNotSupported(authorizationRequest)) {
            parException(REQUEST_URI_NOT_SUPPORTED, "'request_uri' parameter is not supported", authorizationRequest);
        }
        if (parEnforcedButNotRequested(authorizationRequest)) {
            parException(INVALID_REQUEST, "'request_uri' parameter is absent but only pushed authorization requests are supported", authorizationRequest);
        }
    }

    private boolean parEnforcedButNotRequested(OAuth2OidcAuthorizationRequest authenticationRequest) {
        return settings.get().isPushedAuthorizationRequestsRequired() && !authenticationRequest.impliesPushedAuthorizationRequest();
    }

    private boolean parRequestedButNotSupported(OAuth2OidcAuthorizationRequest authenticationRequest) {
        return authenticationRequest.impliesPushedAuthorizationRequest() && !settings.get().isPushedAuthorizationRequestsEnabled();
    }

    /**
     * Always throws. It copies client ID, redirect URI, state and requested response mode into the
     * exception so that mapParseException can still redirect the error to the client.
     */
    private static void parException(OAuth2Error error,
                                     String errorDescription,
                                     OAuth2OidcAuthorizationRequest authenticationRequest) throws OAuth2AuthorizationCodeGrantRequestParseException {
        OAuth2AuthorizationCodeGrantRequestParseException.OAuth2AuthorizationCodeGrantRequestParseExceptionBuilder parExceptionBuilder = OAuth2AuthorizationCodeGrantRequestParseException.builder()
                .message(errorDescription)
                .errorDescription(errorDescription)
                .clientId(authenticationRequest.getClientId())
                .error(error);
        // Optional fields are set only when the request carried them. An absent redirect URI is
        // passed on as empty to the redirect-URI validation in mapParseException.
        authenticationRequest.getRedirectURI().ifPresent(parExceptionBuilder::redirectUri);
        authenticationRequest.getState().ifPresent(parExceptionBuilder::state);
        authenticationRequest.getRequestedResponseMode().ifPresent(parExceptionBuilder::responseMode);
        throw parExceptionBuilder.build();
    }

    private FlowResult access(OAuth2AuthorizationRequestAttributes request, List<OAuth2Scope> validatedScopes) {
        // No acr_values exist for OAuth 2.0, so flow selection depends only on the client ID.
        ApplicationId targetFlowId = flowSelection.get().select(List.of(), request.clientId());
        LOG.info("OAuth 2.0 Authorization Code Flow initiated by " + quote(request.clientId().id()) + ". Starting authentication flow " + quote(targetFlowId) + ".");
        // The updater is handed to the access service together with the chosen flow ID; it is what
        // attaches the request to the new flow session.
        return applicationAccessService.get().startNewFlowForApplication(targetFlowId, storeAuthorizationRequestAndRaiseConsentRequiredRedFlag(request, validatedScopes));
    }

    private FlowResult access(OpenIdConnectAuthenticationRequestAttributes request, List<OAuth2Scope> validatedScopes, boolean isForwardedPromptNoneRequest) {
        // The reauthentication check runs before flow selection. When it fails, no flow is started
        // and no login-hint callback runs.
        Optional<FlowResult> currentUserSessionValidationResult = validateCurrentUserSession(request);
        if (currentUserSessionValidationResult.isPresent()) {
            return currentUserSessionValidationResult.get();
        }
        // OIDC passes the requested acr_values to flow selection; the OAuth 2.0 path passes an
        // empty list.
        ApplicationId targetFlowId = flowSelection.get().select(request.acrValues(), request.clientId());
        LOG.info("OpenID Connect Authentication Code Flow initiated by " + quote(request.clientId().id()) + ". Starting authentication flow " + quote(targetFlowId) + ".");
        return applicationAccessService.get().startNewFlowForApplication(targetFlowId, storeLoginHintAndAuthenticationRequestAndRaiseConsentRequiredRedFlag(request, validatedScopes, isForwardedPromptNoneRequest));
    }

    /**
     * A present value means stop with a REAUTHENTICATION_REQUIRED failure, which carries no client
     * redirect. Empty means the flow may start.
     */
    private Optional<FlowResult> validateCurrentUserSession(OpenIdConnectAuthenticationRequestAttributes request) {
        if (userSessionValidationService.get().isReauthenticationRequired(request)) {
            LOG.info("OpenID Connect Authentication Request requires reauthentication of user. Authentication flow not started.");
            return Optional.of(failure(OAUTH2_AUTHORIZATION_SERVER_REAUTHENTICATION_REQUIRED));
        } else {
            return Optional.empty();
        }
    }

    /**
     * The returned updater stores this server's ID, the validated request and the scopes as a flow
     * attribute, merging with any existing one. It also raises the consent-required red flag on
     * the flow session.
     */
    private InternalApplicationAccessService.FlowSessionUpdater storeAuthorizationRequestAndRaiseConsentRequiredRedFlag(OAuth2AuthorizationRequestAttributes authorizationRequest, List<OAuth2Scope> validatedScopes) {
        return flowSession -> {
            flowSession.flowAttributes().putOrMergeAttribute(new OAuth2AuthorizationCodeGrantFlowSessionAttribute(authorizationServerId.get(), authorizationRequest, validatedScopes));
            flowSession.raiseRedFlag(OAUTH_2_CONSENT_REQUIRED);
        };
    }

    private InternalApplicationAccessService.FlowSessionUpdater storeLoginHintAndAuthenticationRequestAndRaiseConsentRequiredRedFlag(OpenIdConnectAuthenticationRequestAttributes authenticationRequest,
                                                                                                                                    List<OAuth2Scope> validatedScopes,
                                                                                                                                    boolean isForwardedPromptNoneRequest) {
        // OIDC variant of the updater. It also records whether the request was forwarded for
        // prompt=none handling, and it calls the login-hint handler.
        return flowSession -> {
            // The login hint is applied inside the updater, so it takes effect on the new flow
            // session before the flow runs; afterAccess runs on the finished result.
            handleLoginHintBeforeAccess(authenticationRequest);
            // This four-argument form includes the prompt=none forwarding flag; the OAuth 2.0
            // updater uses the three-argument form.
            flowSession.flowAttributes().putOrMergeAttribute(new OAuth2AuthorizationCodeGrantFlowSessionAttribute(
                    authorizationServerId.get(),
                    authenticationRequest,
                    validatedScopes,
                    isForwardedPromptNoneRequest));
            flowSession.raiseRedFlag(OAUTH_2_CONSENT_REQUIRED);
        };
    }

    /**
     * A redirect to the client is built only when the exception names a client, that client loads,
     * its redirect URI validates and an error code is present. Otherwise the result is a plain
     * INVALID_AUTHORIZATION_REQUEST failure with no redirect attributes.
     */
    private FlowResult mapParseException(OAuth2AuthorizationCodeGrantRequestParseException parseException) {
        return parseException.getClientId()
                .flatMap(clientLoader.get()::tryLoadClient)
                .flatMap(client -> mapParseException(client, parseException))
                .orElseGet(() -> {
                    LOG.info("Unknown OAuth 2.0 Client in invalid request");
                    return failure(OAUTH2_AUTHORIZATION_SERVER_INVALID_AUTHORIZATION_REQUEST);
                });
    }

    private Optional<FlowResult> mapParseException(OAuth2Client client, OAuth2AuthorizationCodeGrantRequestParseException parseException) {
        // An absent or unsupported response_mode falls back to the query string. The redirect URI
        // check below is still given the mode as requested.
        OAuth2ResponseMode responseMode = parseException.getResponseMode()
                .flatMap(OAuth2RequestedResponseMode::toSupportedResponseMode)
                .orElse(QUERY_STRING);

        // An empty result means the redirect URI is not accepted for this client. The caller then
        // returns a generic failure instead of redirecting.
        Optional<URI> redirectUri = commonRequestValidator.get().validateClientRedirectUri(client, parseException.getRedirectUri(), parseException.getResponseMode());

        // Also empty when the exception carries no error code, because
        // errorResponseFromValidatedParseException maps only a present code.
        return redirectUri.flatMap(uri -> errorResponseFromValidatedParseException(
                        client.clientId(),
                        uri,
                        responseMode,
                        parseException.getState(),
                        parseException.getError(),
                        parseException.getErrorDescription()))
                .map(AuthorizationErrorResult::errorResult)
                .map(OAuth2AuthorizationService::failure);
    }

    private Optional<OAuth2Response> errorResponseFromValidatedParseException(OAuth2ClientId clientId,
                                                                              URI redirectUri,
                                                                              OAuth2ResponseMode responseMode,
                                                                              Optional<State> state,
                                                                              Optional<OAuth2Error> errorCode,
                                                                              Optional<String> errorDescription) {

        // The builder combines the user agent state, client, validated redirect URI, the optional
        // state from the failed request and the resolved response mode.
        OAuth2ErrorResponseBuilder errorResponseBuilder = OAuth2ErrorResponseBuilder.errorResponseBuilder(
                userAgentStateService.get().state(),
                clientId,
                redirectUri,
                state,
                responseMode);

        // With a description, the response carries both code and description; without one, only
        // the code. orElse evaluates the code-only response even when a description is present.
        return errorCode.map(error -> errorDescription
                .map(description -> errorResponseBuilder.buildResponse(error, description))
                .orElse(errorResponseBuilder.buildResponse(error)));
    }

    private static FlowResult failure(StepError error) {
        // Failure with only a step error and no additional attributes. It is used for
        // reauthentication and for unknown-client parse errors.
        return FlowResultImpl.of(new DefaultStepResultFactory().fail(error).build());
    }

    private static FlowResult failure(AuthorizationErrorResult errorResult) {
        // Defaults the step error to INVALID_AUTHORIZATION_REQUEST, so callers with only an
        // AuthorizationErrorResult need not choose one.
        return failure(OAUTH2_AUTHORIZATION_SERVER_INVALID_AUTHORIZATION_REQUEST, errorResult);
    }

    /**
     * When an error redirect exists, its redirect URI is added as clientRedirectUri. Its form-post
     * parameters, when present, are added as formPostParameters; without a redirect, no attributes
     * are added.
     */
    private static FlowResultImpl failure(OAuth2AuthorizationEndpointErrors error, AuthorizationErrorResult errorResult) {
        StepResultBuilder stepResultBuilder = new DefaultStepResultFactory().fail(error);
        if (errorResult.getErrorRedirect().isPresent()) {
            stepResultBuilder.addAdditionalAttribute("clientRedirectUri", errorResult.getErrorRedirect().get().redirectUri());
            errorResult.getErrorRedirect().get().formPostParams().ifPresent(params -> stepResultBuilder.addAdditionalAttribute("formPostParameters", params));
        }
        return FlowResultImpl.of(stepResultBuilder.build());
    }

    /**
     * Fails with an AuthorizationErrorResult created without arguments when the client is not
     * found. Through failure(...), that produces a failed FlowResult without redirect attributes.
     */
    private Result<OAuth2ErrorResponseBuilder, AuthorizationErrorResult> errorResponseBuilder(OAuth2OidcAuthorizationRequestAttributes request) {
        Optional<OAuth2Client> client = clientLoader.get().tryLoadClient(request.clientId());
        if (client.isEmpty()) {
            LOG.info(OAUTH2_MESSAGE, String.format("Invalid OAuth 2.0 request: Client with ID %s not found", logSafeQuote(request.clientId().id())));
            return Result.failure(AuthorizationErrorResult.errorResult());
        }

        // The error goes to the request's effective redirect URI, with the request's own state and
        // response mode.
        return Result.result(OAuth2ErrorResponseBuilder.errorResponseBuilder(
                userAgentStateService.get().state(),
                request.clientId(),
                request.effectiveRedirectUri(),
                request.state(),
                request.responseMode()
        ));
    }

    /**
     * Step errors reported by this service: an invalid authorization request, or a user session
     * that requires reauthentication before any flow starts.
     */
    public enum OAuth2AuthorizationEndpointErrors implements StepError {
        OAUTH2_AUTHORIZATION_SERVER_INVALID_AUTHORIZATION_REQUEST,
        OAUTH2_AUTHORIZATION_SERVER_REAUTHENTICATION_REQUIRED
    }

}
