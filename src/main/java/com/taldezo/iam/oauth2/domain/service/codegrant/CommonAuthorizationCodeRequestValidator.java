/*
 * Validates an authorization-code request in a fixed order: client lookup and lock status,
 * redirect URI, response mode, response mode and type, PKCE, then requested scopes. It returns
 * either the validated request attributes or an error result. Each private check signals failure
 * by throwing OAuth2AuthorizationRequestValidationException, and the two entry points each catch
 * it in one place. Checks that run before the redirect URI is settled fail with a plain
 * errorResult(). Later checks build their error through an OAuth2ErrorResponseBuilder bound to the
 * validated redirect URI, the request state and the user-agent session state.
 */
package com.taldezo.iam.oauth2.domain.service.codegrant;

import static com.taldezo.iam.base.misc.log.LogUtil.quote;
import static com.taldezo.iam.oauth2.domain.model.AuthorizationErrorResult.errorResult;
import static com.taldezo.iam.oauth2.domain.model.logging.OAuth2LogTypes.OAUTH2_MESSAGE;

import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.base.misc.result.Result;
import com.taldezo.iam.common.api.domain.model.locking.LockInfo;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2Scope;
import com.taldezo.iam.oauth2.domain.model.AuthorizationErrorResult;
import com.taldezo.iam.oauth2.domain.model.OAuth2RequestedResponseMode;
import com.taldezo.iam.oauth2.domain.model.OAuth2Response;
import com.taldezo.iam.oauth2.domain.model.PkceCodeChallengeMethod;
import com.taldezo.iam.oauth2.domain.model.client.OAuth2Client;
import com.taldezo.iam.oauth2.domain.model.client.OAuth2ClientLoader;
import com.taldezo.iam.oauth2.domain.model.codegrant.OAuth2AuthorizationRequestAttributes;
import com.taldezo.iam.oauth2.domain.model.codegrant.OAuth2OidcAuthorizationRequest;
import com.taldezo.iam.oauth2.domain.model.logger.IntegrationLoggerFactory;
import com.taldezo.iam.oauth2.domain.model.response.OAuth2ErrorResponseBuilder;
import com.taldezo.iam.oauth2.domain.model.session.PkceCodeChallenge;
import com.taldezo.iam.oauth2.domain.model.settings.OAuth2OidcAuthorizationCodeGrantSettings;
import com.taldezo.iam.oauth2.domain.model.validation.OAuth2Error;
import com.taldezo.iam.oauth2.domain.model.validation.OAuth2RedirectLocationValidation;
import com.taldezo.iam.oauth2.domain.model.validation.OAuth2RedirectUriVerifier;
import com.taldezo.iam.oauth2.domain.service.OpenIdProviderUserAgentStateService;
import com.taldezo.iam.oauth2.domain.service.codegrant.ResponseModeAndTypeValidator.ValidatedResponseModeAndType;
import com.taldezo.iam.oauth2.domain.service.scopepolicy.ScopePolicy;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.inject.Provider;

import java.net.URI;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

/**
 * Validates authorization requests at the authorization endpoint of an authorization server.
 */
public final class CommonAuthorizationCodeRequestValidator
{
  /**
   * Collaborators are kept as Providers and get() is called at each use rather than once at
   * construction, so every validation reads them afresh.
   */
  private final Provider<OAuth2OidcAuthorizationCodeGrantSettings> settings;
  private final Provider<OAuth2ClientLoader>                       clientLoader;
  private final Provider<OAuth2RedirectUriVerifier>                redirectUriVerifier;
  private final Provider<OpenIdProviderUserAgentStateService>      sessionStateService;
  private final Provider<ScopePolicy>                              scopePolicy;
  private final ELogger                                            logger;

  @Inject
  public CommonAuthorizationCodeRequestValidator(
      Provider<OAuth2OidcAuthorizationCodeGrantSettings> settings,
      Provider<OAuth2ClientLoader> clientLoader,
      Provider<OAuth2RedirectUriVerifier> redirectUriVerifier,
      Provider<IntegrationLoggerFactory> loggerFactory,
      Provider<OpenIdProviderUserAgentStateService> sessionStateService,
      @Named("AUTHORIZATION_GRANT_SCOPE_POLICY") Provider<ScopePolicy> scopePolicy)
  {
    this.settings              = settings;
    this.clientLoader          = clientLoader;
    this.redirectUriVerifier   = redirectUriVerifier;
    this.sessionStateService   = sessionStateService;
    this.scopePolicy           = scopePolicy;
    // Unlike the other collaborators, the logger factory is resolved once here and the resulting
    // logger is reused for every request.
    this.logger                = getLogger(loggerFactory);
  }

  /**
   * Runs only the lock, response-mode and redirect-URI checks on an already loaded client. It
   * returns the redirect URI that would be used, either the request's URI or the client's default.
   * When any of those checks fails, the reason is only logged and the result is empty.
   */
  public Optional<URI> validateClientRedirectUri(
      final OAuth2Client client,
      final Optional<URI> redirectUriFromRequest,
      final Optional<OAuth2RequestedResponseMode> requestedResponseModeFromRequest)
  {
    try
    {
      validateClient(client);
      validateSupportedResponseMode(requestedResponseModeFromRequest);
      return Optional.of(validateRedirectUri(client, redirectUriFromRequest));
    }
    catch (OAuth2AuthorizationRequestValidationException e)
    {
      return Optional.empty();
    }
  }

  /**
   * The order matters: the redirect URI must be validated before the error response builder is
   * created, because every later error is addressed to that URI. A failure before that point has
   * no place to redirect to.
   */
  Result<OAuth2AuthorizationRequestAttributes, AuthorizationErrorResult> validate(
      final OAuth2OidcAuthorizationRequest request,
      final ResponseModeAndTypeValidator responseModeAndTypeValidator)
  {
    try
    {
      // An unknown client ID yields an empty Optional here, which is logged and turned into a
      // plain error result without a redirect.
      final Optional<OAuth2Client> optionalClient = clientLoader.get().tryLoadClient(request.getClientId());
      if (optionalClient.isEmpty())
      {
        logger.warn(OAUTH2_MESSAGE, String.format("Invalid OAuth 2.0 request: Client with ID %s not found",
                                                  LogUtil.logSafeQuote(request.getClientId().id())));
        throw new OAuth2AuthorizationRequestValidationException(errorResult());
      }
      final OAuth2Client client = optionalClient.get();
      final OAuth2ClientId clientId = validateClient(client);

      final URI validatedRedirectUri = validateRedirectUri(client, request.getRedirectURI());

      final Optional<OAuth2RequestedResponseMode> requestedResponseMode =
          validateSupportedResponseMode(request.getRequestedResponseMode());

      // The builder is created once and shared by the response-mode/type, PKCE and scope checks,
      // so all of their errors carry the same redirect URI, state and session state.
      final var errorResponseBuilder = OAuth2ErrorResponseBuilder.errorResponseBuilder(
          sessionStateService.get().state(),
          client.clientId(),
          validatedRedirectUri,
          request.getState(),
          request.getImpliedResponseMode());

      final ValidatedResponseModeAndType responseModeAndType = responseModeAndTypeValidator
          .validate(requestedResponseMode, request.getResponseType(), errorResponseBuilder);

      final Optional<PkceCodeChallenge> pkceCodeChallenge =
          validatePkceRequest(request, errorResponseBuilder, client);

      // Validate requested scope
      final List<OAuth2Scope> requestedScopes = validateScopes(request, errorResponseBuilder);

      // The raw redirect URI from the request is kept next to the validated one, because the
      // validated URI may be the client's default when the request had none.
      return Result.result(new OAuth2AuthorizationRequestAttributes(
          clientId,
          request.getRedirectURI(),
          validatedRedirectUri,
          request.getState(),
          pkceCodeChallenge,
          responseModeAndType.responseType(),
          requestedScopes,
          responseModeAndType.responseMode()));
    }
    catch (OAuth2AuthorizationRequestValidationException e)
    {
      // When the caught error carries an error redirect, it is rewrapped into a fresh
      // AuthorizationErrorResult. Otherwise the failure falls back to the no-argument
      // errorResult().
      return Result.failure(e.getErrorResult().getErrorRedirect().map(AuthorizationErrorResult::errorResult)
                                                                 .orElse(errorResult()));
    }
  }

  /**
   * Any present LockInfo counts as locked, whatever its reason. The client ID is returned so that
   * validate can reuse it in the result.
   */
  private OAuth2ClientId validateClient(final OAuth2Client client)
      throws OAuth2AuthorizationRequestValidationException
  {
    final Optional<LockInfo> lockInfo = client.lockInfo();
    if (lockInfo.isPresent())
    {
      logger.warn(
          OAUTH2_MESSAGE,
          String.format(
              "Invalid OAuth 2.0 request: Client with ID %s is locked with reason %s.",
              LogUtil.logSafeQuote(client.clientId().id()),
              LogUtil.logSafeQuote(lockInfo.get().getLockReason())));

      throw new OAuth2AuthorizationRequestValidationException(errorResult());
    }
    return client.clientId();
  }

  /**
   * Whether the request's URI, or its absence, is acceptable is decided by
   * OAuth2RedirectLocationValidation, which is given the require-redirect-URI setting and whether
   * the client has a default. For example, a request without redirect_uri for a client with a
   * default passes only if that validation allows the omission, and then the parsed default is
   * returned. If there is neither a request URI nor a default, the method throws.
   */
  private URI validateRedirectUri(
      final OAuth2Client client,
      final Optional<URI> redirectUri) throws OAuth2AuthorizationRequestValidationException
  {
    final OAuth2RedirectLocationValidation validation = new OAuth2RedirectLocationValidation(
        client.clientId(),
        redirectUriVerifier.get(),
        settings.get().isRequireRedirectUri(),
        client.defaultRedirectUri().isPresent(),
        redirectUri);

    if (!validation.isRedirectUriFromRequestValid())
    {
      logger.warn(
          OAUTH2_MESSAGE,
          "Invalid OAuth 2.0 request: Invalid or missing redirect URI: "
          + LogUtil.logSafeQuote(redirectUri.map(URI::toASCIIString).orElse("")));
      throw new OAuth2AuthorizationRequestValidationException(errorResult());
    }

    return redirectUri
        .or(() -> client.defaultRedirectUri().map(URI::create))
        .orElseThrow(() -> new OAuth2AuthorizationRequestValidationException(errorResult()));
  }

  /**
   * An absent response mode passes unchanged. A present one must map to a supported mode through
   * toSupportedResponseMode, and the input Optional is returned as is.
   */
  private Optional<OAuth2RequestedResponseMode> validateSupportedResponseMode(
      final Optional<OAuth2RequestedResponseMode> requestedResponseMode)
      throws OAuth2AuthorizationRequestValidationException
  {
    if (requestedResponseMode.isPresent() && requestedResponseMode.get().toSupportedResponseMode().isEmpty())
    {
      logger.warn(
          OAUTH2_MESSAGE,
          String.format("Invalid OAuth 2.0 request: Unsupported response mode: %s",
                        LogUtil.logSafeQuote(requestedResponseMode.get().value())));
      throw new OAuth2AuthorizationRequestValidationException(errorResult());
    }
    return requestedResponseMode;
  }

  /**
   * Works in three stages: first the syntax of any supplied challenge, then whether PKCE is
   * enforced for the client, then whether S256 is required. For example, take a client with no
   * method of its own while the settings name S256. A request that sends a valid challenge with
   * method "plain" passes the first stage but is rejected at the third with INVALID_REQUEST.
   */
  private Optional<PkceCodeChallenge> validatePkceRequest(
      final OAuth2OidcAuthorizationRequest request,
      final OAuth2ErrorResponseBuilder errorResponseBuilder,
      final OAuth2Client client) throws OAuth2AuthorizationRequestValidationException
  {
    final Optional<OAuth2Response> responseFromPkceValidation =
        validatePkceChallenge(request, errorResponseBuilder);
    if (responseFromPkceValidation.isPresent())
    {
      // The response from validatePkceChallenge is already built, so it is wrapped and thrown
      // without being logged again.
      throw new OAuth2AuthorizationRequestValidationException(errorResult(responseFromPkceValidation.get()));
    }
    if (!isPkceEnforced(client.pkceCodeChallengeMethod()))
    {
      // PKCE not enforced
      return request.getPkceChallenge();
    }
    else if (request.getPkceChallenge().isEmpty())
    {
      logger.warn(
          OAUTH2_MESSAGE,
          "Invalid OAuth 2.0 / OpenID Connect Authorization Request: No PKCE challenge present but required by configuration");

      throw new OAuth2AuthorizationRequestValidationException(
          errorResult(
              errorResponseBuilder.buildResponse(
                  OAuth2Error.INVALID_REQUEST,
                  "No PKCE challenge present")));
    }

    final var pkceCodeChallenge = request.getPkceChallenge().get();

    // S256 enforcement uses the same fallback as PKCE enforcement: the client's method first, then
    // the settings.
    if (isS256Enforced(client.pkceCodeChallengeMethod()) && !isChallengeS256(pkceCodeChallenge))
    {
      logger.warn(
          OAUTH2_MESSAGE,
          "Invalid OAuth 2.0 / OpenID Connect Authorization Request: PKCE challenge method 'S256' required but "
          + quote(pkceCodeChallenge.getChallengeMethod()) + " provided.");

      throw new OAuth2AuthorizationRequestValidationException(
          errorResult(
              errorResponseBuilder.buildResponse(
                  OAuth2Error.INVALID_REQUEST,
                  "PKCE challenge method S256 required")));
    }
    return Optional.of(pkceCodeChallenge);
  }

  /**
   * The scope policy only accepts or rejects the request. The requested scopes are returned
   * unchanged, never narrowed.
   */
  private List<OAuth2Scope> validateScopes(
      final OAuth2OidcAuthorizationRequest request,
      final OAuth2ErrorResponseBuilder errorResponseBuilder)
      throws OAuth2AuthorizationRequestValidationException
  {
    if (!scopePolicy.get().isValidRequestedScope(request.getRequestedScopes()))
    {
      // A policy violation is logged at info level, unlike the other checks here, which log at
      // warn. An empty or blank scope list is shown as "(no scopes requested)".
      logger.info(
          OAUTH2_MESSAGE,
          "Invalid OAuth 2.0 / OpenID Connect authorization request: invalid requested scope because scope policy violated: "
          + logSafeStringOrDefault(
              String.join(" ", OAuth2Scope.convertToScopeNames(request.getRequestedScopes())),
              "(no scopes requested)"));
      throw new OAuth2AuthorizationRequestValidationException(
          errorResult(
              errorResponseBuilder.buildResponse(
                  OAuth2Error.INVALID_SCOPE,
                  "Invalid requested scope")));
    }
    return request.getRequestedScopes();
  }

  /**
   * Returns the error response instead of throwing, and leaves that to the caller. The challenge
   * value is checked before its method. An absent challenge passes here, because whether one is
   * required is decided in validatePkceRequest.
   */
  private Optional<OAuth2Response> validatePkceChallenge(
      final OAuth2OidcAuthorizationRequest request,
      final OAuth2ErrorResponseBuilder errorResponseBuilder)
  {
    if (request.getPkceChallenge().isEmpty())
    {
      return Optional.empty();
    }

    if (!request.getPkceChallenge().get().isValidChallenge())
    {
      logger.warn(
          OAUTH2_MESSAGE,
          "Invalid OAuth 2.0 / OpenID Connect Authorization Request: PKCE challenge invalid");

      return Optional.of(
          errorResponseBuilder.buildResponse(OAuth2Error.INVALID_REQUEST, "Invalid PKCE challenge"));
    }
    else if (!request.getPkceChallenge().get().isValidChallengeMethod())
    {
      logger.warn(
          OAUTH2_MESSAGE,
          "Invalid OAuth 2.0 / OpenID Connect Authorization Request: " +
          "PKCE challenge method contains an unsupported value: " +
          LogUtil.logSafeQuote(request.getPkceChallenge().get().getChallengeMethod()));

      return Optional.of(
          errorResponseBuilder.buildResponse(OAuth2Error.INVALID_REQUEST, "Invalid PKCE challenge method"));
    }
    return Optional.empty();
  }

  /**
   * The client's configured method takes precedence, and the settings apply only when the client
   * has none. Because orElse evaluates its argument eagerly, settings.get() is called even when
   * the client's value is used.
   */
  private boolean isPkceEnforced(final Optional<PkceCodeChallengeMethod> requiredPkceChallengeMethod)
  {
    return requiredPkceChallengeMethod
        .map(this::isPkceEnforced)
        .orElse(isPkceEnforced(settings.get().getPkceCodeChallengeMethod()));
  }

  private boolean isPkceEnforced(final PkceCodeChallengeMethod pkceCodeChallengeMethod)
  {
    // Any value other than PKCE_NOT_ENFORCED counts as enforced, including S256.
    return PkceCodeChallengeMethod.PKCE_NOT_ENFORCED != pkceCodeChallengeMethod;
  }

  private boolean isS256Enforced(final Optional<PkceCodeChallengeMethod> requiredPkceChallengeMethod)
  {
    return requiredPkceChallengeMethod
        .map(this::isS256Enforced)
        .orElse(isS256Enforced(settings.get().getPkceCodeChallengeMethod()));
  }

  private boolean isS256Enforced(final PkceCodeChallengeMethod pkceCodeChallengeMethod)
  {
    return pkceCodeChallengeMethod == PkceCodeChallengeMethod.S256;
  }

  private boolean isChallengeS256(final PkceCodeChallenge pkceCodeChallenge)
  {
    // This is an exact, case-sensitive comparison with "S256".
    return "S256".equals(pkceCodeChallenge.getChallengeMethod());
  }

  private static String logSafeStringOrDefault(final String string, final String defaultString)
  {
    // Null, empty and whitespace-only strings all take the default. Any other string is passed
    // through logSafeString before it is logged.
    if (StringUtils.isBlank(string))
    {
      return defaultString;
    }
    return LogUtil.logSafeString(string);
  }

  private static ELogger getLogger(final Provider<IntegrationLoggerFactory> loggerFactory)
  {
    return loggerFactory.get().create(CommonAuthorizationCodeRequestValidator.class);
  }
}
