/*
 * Runs the client side of an OAuth 2.0 authorization code login, first building the authorization
 * request and later turning the callback into a credential. Building the request may put a new
 * PKCE verifier into the client session and, when a pushed authorization endpoint is configured,
 * pushes the request there and replaces it with one carrying only the returned request URI. On
 * callback the state is compared with the session, the code is exchanged at the token endpoint,
 * and the parsed response feeds the resource request chain. The collected resource data and the
 * access token then form the credential. Endpoint URIs come from suppliers that are read again on
 * every call, and the session must keep the state and verifier between the two phases.
 */
package com.taldezo.iam.oauth2.domain.model.client.communication;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.misc.json.JsonCoding;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.core.domain.model.http.HttpRequest;
import com.taldezo.iam.core.domain.model.http.HttpRequestHeader;
import com.taldezo.iam.core.domain.model.http.HttpRequestParameter;
import com.taldezo.iam.core.domain.model.http.HttpResponse;
import com.taldezo.iam.core.domain.model.http.client.HttpClient;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.log.audit.AuditLogger;
import com.taldezo.iam.login.api.domain.model.oauth2.AccessToken;
import com.taldezo.iam.login.api.domain.model.oauth2.OAuth2Credential;
import com.taldezo.iam.oauth2.domain.model.OAuth2Language;
import com.taldezo.iam.oauth2.domain.model.OAuth2Param;
import com.taldezo.iam.oauth2.domain.model.PkceCodeVerifierMethodClientConfig;
import com.taldezo.iam.oauth2.domain.model.State;
import com.taldezo.iam.oauth2.domain.model.client.OAuth2AuthorizationSuccessResponse;
import com.taldezo.iam.oauth2.domain.model.client.OAuth2AuthorizationSuccessResponse.OAuth2AuthorizationCode;
import com.taldezo.iam.oauth2.domain.model.client.OAuth2ClientSession;
import com.taldezo.iam.oauth2.domain.model.client.OAuth2CredentialImpl;
import com.taldezo.iam.oauth2.domain.model.client.OAuth2PostRequestBuilder;
import com.taldezo.iam.oauth2.domain.model.client.OpenIdConnectParam;
import com.taldezo.iam.oauth2.domain.model.codegrant.OAuth2AuthorizationRequest;
import com.taldezo.iam.oauth2.domain.model.codegrant.OAuth2OidcAuthorizationRequest;
import com.taldezo.iam.oauth2.domain.model.logging.OAuth2TokenRepresentation;
import com.taldezo.iam.oauth2.domain.model.session.PkceCodeVerifier;
import com.taldezo.iam.oauth2.domain.service.client.resource.DefaultOAuth2ResourceDataCollector;
import com.taldezo.iam.oauth2.domain.service.client.resource.OAuth2ResourceData;
import com.taldezo.iam.oauth2.domain.service.client.resource.OAuth2ResourceDataCollector;
import com.google.common.annotations.VisibleForTesting;
import com.nimbusds.oauth2.sdk.GrantType;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.function.Supplier;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

import static com.taldezo.iam.core.domain.model.http.HttpRequestParameter.httpRequestParameter;
import static com.taldezo.iam.oauth2.domain.model.logging.OAuth2LogTypes.OAUTH2_MESSAGE;
import static java.util.stream.Collectors.toMap;

/**
 * OAuth 2.0 client communication logic
 */
@Builder
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class OAuth2ClientCommunicatorImpl
    implements OAuth2ClientCommunicator {

  /**
   * Lombok's NonNull on a final field makes the generated constructor, and so the builder, reject
   * a null logger with a NullPointerException.
   */
  @NonNull
  @Getter(AccessLevel.PROTECTED)
  private final ELogger logger;

  @Getter(AccessLevel.PROTECTED)
  private final OAuth2ClientParserImpl parser;

  /**
   * May be null, in which case resource collection yields the empty collector; otherwise the
   * entries run in list order, each receiving the previous collector.
   */
  private final List<OAuth2ClientResourceRequestLogic> resourceRequests;

  /**
   * The supplier is invoked each time a token or pushed authorization request is built; the
   * processor adds client authentication to the parameter or header lists it is given.
   */
  private final Supplier<OAuth2TokenRequestClientSecretProcessor>
      tokenRequestClientSecretProcessor;

  /**
   * Used only to mask token values before the token response is written to the debug log.
   */
  private final OAuth2TokenRepresentation tokenRepresentation;
  @Getter(AccessLevel.PROTECTED)
  private final OAuth2ClientCommunicatorSettings settings;

  /**
   * Sends both the authorization code exchange and the pushed authorization request.
   */
  private final HttpClient httpClientInstance;

  @Override
  public boolean needsFreshAuthzRequestOnAccess() {
    // True exactly when a pushed authorization endpoint is configured; the supplier is read on
    // each call, so the answer follows the current settings.
    return settings.pushedAuthorizationRequestEndpointURI().get().isPresent();
  }

  @Override
  public OAuth2OidcAuthorizationRequest buildAndPrepareAuthzCodeRequest(OAuth2ClientSession clientSession, OAuth2Language displayLanguage) {
    OAuth2AuthorizationRequest request = createAuthzCodeRequest(clientSession, displayLanguage);
    return exchangeViaPushedAuthorizationRequestIfAvailable(request);
  }

  /**
   * creates a new authorization request; if PKCE is enabled, a new code verifier is stored in the clientSession
   *
   * @param clientSession a client session to store state information
   * @param displayLanguage the display language
   * @return a new authorization request
   */
  protected OAuth2AuthorizationRequest createAuthzCodeRequest(OAuth2ClientSession clientSession, OAuth2Language displayLanguage) {

    // When PKCE is disabled no verifier is set here, so the request below receives whatever
    // getPkceVerifier returns for the session.
    if (settings.pkceChallengeMethod() != PkceCodeVerifierMethodClientConfig.DISABLED) {
      // the code verifier is kept in the client session for the later authorization code exchange
      clientSession.setPkceCodeVerifier(PkceCodeVerifier.generateRandomCodeVerifier());
    }

    // An absent redirect URI is passed on as null.
    return OAuth2AuthorizationRequest.create(
        settings.authorizationEndpointURI().get(),
        settings.clientId(),
        settings.redirectURI().orElse(null),
        clientSession.getState(),
        settings.scopeToRequest(),
        clientSession.getPkceVerifier()
    );
  }

  /**
   * build and execute a pushed authorization request with data from the provided {@code OAuth2OidcAuthorizationRequest}
   * <p>
   *   returns a new {@code OAuth2OidcAuthorizationRequest} that uses the <i>request uri</i> provided by the pushed
   *   authorization response, if pushed authorization is configured and the request was successful
   * <p>
   *   if pushed authorization requests are not configured, this is a no-op call and {@code request} is returned unchanged
   *
   * @param request the request that would normally be used for authorization
   * @return a new OAuth2 Authorization {@code Request} that consists only of default parameters and a request uri
   * received from a pushed authorization response or {@code request} is returned unchanged
   */
  protected OAuth2OidcAuthorizationRequest exchangeViaPushedAuthorizationRequestIfAvailable(OAuth2OidcAuthorizationRequest request) {
    // Read once here, so the endpoint checked and the endpoint called are the same URI even if the
    // supplier's value changes.
    Optional<URI> parEndpointURI = settings.pushedAuthorizationRequestEndpointURI().get();
    if (parEndpointURI.isEmpty()) {
      return request;
    }

    // Any empty step, whether a failed HTTP call or an unparsable response, ends in a
    // FailureException, so unlike the token exchange a failed push is not reported as an empty
    // result.
    return exchangePushedAuthzRequest(request, parEndpointURI.get())
      .map(res -> getParser().parsePushedAuthorizationRequestRequestUri(res))
      .map(reqUri -> OAuth2AuthorizationRequest
        .createFromUri(settings.authorizationEndpointURI().get(), settings.clientId(), reqUri))
      .orElseThrow(() -> new FailureException("OAuth 2.0 Pushed Authorization Request was requested but failed."));
  }

  /**
   * Do access token and resource data retrieval here.
   *
   * @param clientSession the client session
   * @param authorizationResponse the authorization response back from the server.
   * @return An OAuth 2.0 Credential if the OAuth 2.0 SSO was successful.
   */
  @Override
  public Optional<OAuth2Credential> getCredential(OAuth2ClientSession clientSession, OAuth2AuthorizationSuccessResponse authorizationResponse) {

    // The state is checked before anything else, so a callback with a missing or mismatched state
    // never causes a token request.
    if (!checkCSRFToken(clientSession, authorizationResponse)) {
      return Optional.empty();
    }

    Optional<OAuth2AuthorizationCode> code = authorizationResponse.getCode();
    if (code.isEmpty()) {
      logger.info("Error during OAuth 2.0 SSO: Could not find Authorization Code!");
      return Optional.empty();
    }
    Map<String, Object> parsedAccessTokenResponse = getParsedAccessTokenResponse(clientSession, code.get());
    // An empty map stands for a failed exchange, but a response that parses to no entries is also
    // rejected here.
    if (parsedAccessTokenResponse.isEmpty()) {
      return Optional.empty();
    }

    AuditLogger.log(OAuth2ClientCommunicatorImpl.class, "OAuth 2.0 Access Token received for SSO client " + LogUtil.quote(settings.clientId().id()) + ".");

    // Empty when the parser finds no access token, when the collector cannot build resource data,
    // or when the token cannot be extracted again for the credential.
    return collectResources(parsedAccessTokenResponse)
        .flatMap(OAuth2ResourceDataCollector::buildResourceData)
        .flatMap(data -> toOAuth2Credential(data, parsedAccessTokenResponse));
  }

  /**
   * Produces the token request form: grant_type=authorization_code, the code, the client id, then
   * redirect_uri and code_verifier only when present in settings and session.
   */
  HttpRequest buildAuthzCodeExchangeRequest(OAuth2AuthorizationSuccessResponse.OAuth2AuthorizationCode authzCode, OAuth2ClientSession clientSession) {
    List<HttpRequestParameter> params = new ArrayList<>();
    List<HttpRequestHeader> headers = new ArrayList<>();

    params.add(httpRequestParameter(OAuth2Param.GRANT_TYPE.getParameterName(), GrantType.AUTHORIZATION_CODE.getValue()));
    params.add(httpRequestParameter(OAuth2Param.AUTHZ_CODE.getParameterName(), authzCode.value()));
    params.add(httpRequestParameter(OAuth2Param.CLIENT_ID.getParameterName(), settings.clientId().id()));
    settings.redirectURI()
        .ifPresent(uri -> params.add(httpRequestParameter(OAuth2Param.REDIRECT_URI.getParameterName(), uri.toASCIIString())));
    clientSession.getPkceVerifier()
        .ifPresent(verifier -> params.add(httpRequestParameter(OAuth2Param.PKCE_CODE_VERIFIER.getParameterName(), verifier.verifier())));

    URI tokenEndpointUri = settings.tokenEndpointURI().get();
    // The processor mutates params and headers in place, so it must run before the request builder
    // receives those lists.
    tokenRequestClientSecretProcessor.get().putClientSecretInRequestData(
        tokenEndpointUri,
        params,
        headers,
        settings.clientCredentials()
    );

    // The configured request builder decides how the parameters and headers become the outgoing
    // request.
    return settings.authorizationCodeExchangeRequestMethod().buildRequestWithParams(tokenEndpointUri, params, headers);
  }

  /**
   * Each key of the authorization request is flattened into one parameter per value, so a key with
   * two values yields two parameters with the same name.
   */
  HttpRequest buildPushedAuthzRequest(OAuth2OidcAuthorizationRequest authzRequest, URI pushedAuthorizationEndpointURI) {
    List<HttpRequestParameter> params = new ArrayList<>();

    List<HttpRequestHeader> headers = new ArrayList<>();

    // all parameters except the request URI are pushed to the authorization server
    authzRequest.toParameters().entrySet().stream()
      .filter(p -> !p.getKey().equals(OpenIdConnectParam.REQUEST_URI.getParameterName()))
      .forEach(p -> p.getValue().forEach(v ->
          params.add(httpRequestParameter(p.getKey(), v))
      ));

    // Client authentication is computed against the pushed authorization endpoint rather than the
    // token endpoint.
    tokenRequestClientSecretProcessor.get().putClientSecretInRequestData(
        pushedAuthorizationEndpointURI,
        params,
        headers,
        settings.clientCredentials()
    );

    // Pushed authorization requests always use this POST builder, regardless of the configured
    // code exchange method.
    OAuth2PostRequestBuilder oAuth2PostRequestBuilder = new OAuth2PostRequestBuilder();
    return oAuth2PostRequestBuilder.buildRequestWithParams(pushedAuthorizationEndpointURI, params, headers);
  }

  protected Optional<OAuth2Credential> toOAuth2Credential(
      OAuth2ResourceData oAuth2ResourceData,
      Map<String, Object> parsedAccessTokenResponse
  ) {
    // The access token is extracted again from the same map; an absent token gives an empty
    // credential even though resources were collected.
    return getParser().extractAccessToken(parsedAccessTokenResponse)
        .map(accessToken -> new OAuth2CredentialImpl(
            oAuth2ResourceData.getProvidedUsername(),
            oAuth2ResourceData.getRoles(),
            oAuth2ResourceData.getContextData(),
            accessToken
        ));
  }

  /**
   * The resource chain runs only when an access token can be extracted; otherwise the result is
   * empty and no resource request is made.
   */
  protected Optional<OAuth2ResourceDataCollector> collectResources(Map<String, Object> parsedAccessTokenResponse) {
    return getParser().extractAccessToken(parsedAccessTokenResponse)
        .map(this::collectResourcesFromResourceEndpoint);
  }

  /**
   * Returns false without calling the session when the response carries no state; a mismatch logs
   * both values at debug level only.
   */
  private boolean checkCSRFToken(OAuth2ClientSession clientSession, OAuth2AuthorizationSuccessResponse response) {
    Optional<State> state = response.getState();
    if (state.isEmpty()) {
      logger.info("Error during OAuth 2.0 SSO: Could not find state parameter (CSRF token)!");
      return false;
    }
    boolean isStateValid = clientSession.isStateValid(state.get());
    if (!isStateValid) {
      logger.info("Error during OAuth 2.0 SSO: Invalid state parameter (CSRF token)!");
      logger.debug("Received invalid state parameter from request: " + LogUtil.logSafeQuote(state.get().toString()) +
          ". Expected state: " + LogUtil.logSafeQuote(clientSession.getState().toString()));
      return false;
    } else {
      logger.debug("OAuth 2.0 state parameter (CSRF token) matches: " + LogUtil.logSafeQuote(state.get().toString()));
    }
    return true;
  }

  private OAuth2ResourceDataCollector collectResourcesFromResourceEndpoint(AccessToken accessToken) {
    // Starts from an empty collector, so with no resource requests the result holds no resource
    // data.
    OAuth2ResourceDataCollector collector = DefaultOAuth2ResourceDataCollector.emptyResourceDataCollector();
    if (resourceRequests == null) {
      return collector;
    }
    for (OAuth2ClientResourceRequestLogic resourceRequest :
        resourceRequests) {
      collector = resourceRequest.collectResources(accessToken, collector);
      // Stops at the first unsuccessful collector; with three logics where the second fails, the
      // third is never called and the failed collector is returned.
      if (!collector.isSuccessful()) {
        break;
      }
    }
    return collector;
  }

  protected Map<String, Object> getParsedAccessTokenResponse(OAuth2ClientSession clientSession, OAuth2AuthorizationCode authzCode) {
    // The audit entry is written before the exchange, so it is recorded even when the exchange
    // then fails.
    AuditLogger.log(this.getClass(), "OAuth 2.0 Authorization Code received for client " + LogUtil.quote(settings.clientId().id()) + ".");
    Optional<String> accessTokenResponseBody = exchangeAuthzCode(authzCode, clientSession);

    if (accessTokenResponseBody.isPresent()) {
      Map<String, Object> response = getParser().parseAccessTokenResponse(accessTokenResponseBody.get());
      debugLogAccessTokenResponse(response);
      return response;
    }

    // An empty map is the failure signal that getCredential checks.
    return Collections.emptyMap();
  }

  private void debugLogAccessTokenResponse(Map<String, Object> response) {
    // Keys are kept and only token values are masked; for access_token=abc and expires_in=3600,
    // the first value becomes the token representation's output while 3600 is logged unchanged.
    Map<String, Object> maskedResponse = response.entrySet().stream().collect(toMap(Entry::getKey, this::maskResponseValue));
    logger.debug("Received Access Token Response:\n" + JsonCoding.toPrettyJson(maskedResponse));
  }

  @VisibleForTesting
  Object maskResponseValue(Entry<String, Object> entry) {
    if (isSecretTokenResponseParam(entry.getKey())) {
      return maskSecretValue(entry.getValue());
    }
    return entry.getValue();
  }

  /**
   * Matches the access, refresh, ID and authentication token parameter names exactly, with case
   * preserved.
   */
  private boolean isSecretTokenResponseParam(String param) {
    return OAuth2Param.ACCESS_TOKEN.getParameterName().equals(param)
        || OAuth2Param.REFRESH_TOKEN.getParameterName().equals(param)
        || OpenIdConnectParam.ID_TOKEN.getParameterName().equals(param)
        || OpenIdConnectParam.AUTHENTICATION_TOKEN.getParameterName().equals(param);
  }

  /**
   * A null value stays null; any other value is converted with toString before being masked.
   */
  private String maskSecretValue(Object value) {
    if (value != null) {
      return tokenRepresentation.apply(value.toString());
    }
    return null;
  }

  private Optional<String> exchangeAuthzCode(OAuth2AuthorizationCode authorizationCode, OAuth2ClientSession clientSession) {
    HttpRequest accessTokenRequest = buildAuthzCodeExchangeRequest(authorizationCode, clientSession);
    return executeOAuth2Request(accessTokenRequest, "Authorization Code exchange");
  }

  private Optional<String> exchangePushedAuthzRequest(OAuth2OidcAuthorizationRequest request, URI endpointURI) {
    HttpRequest parRequest = buildPushedAuthzRequest(request, endpointURI);
    return executeOAuth2Request(parRequest, "Pushed Authorization Request");
  }

  /**
   * Counts only status 200 or 201 as success; any other status, such as 204 or 400, logs a warning
   * and returns empty.
   */
  private Optional<String> executeOAuth2Request(HttpRequest httpRequest, String requestTypeForLogging) {

    try {
      logger.debug("Sending OAuth 2.0 " + requestTypeForLogging + " request.");
      HttpResponse httpResponse = httpClientInstance.execute(httpRequest);

      if (httpResponse.status() != 200 && httpResponse.status() != 201) {
        logger.warn(OAUTH2_MESSAGE, "Could not execute OAuth2 " + requestTypeForLogging +
            " to " + LogUtil.logSafeQuote(httpRequest.uri().getStringValue()) +
            " returned response with status " + httpResponse.status());
        // The error body is logged only at debug level and only when it is not blank.
        if (StringUtils.isNotBlank(httpResponse.body())) {
          logger.debug("Error response body: " + httpResponse.body());
        }
        return Optional.empty();
      }

      logger.debug("OAuth 2.0 " + requestTypeForLogging + " executed.");
      String responseBody = httpResponse.body();
      return Optional.of(responseBody);

    } catch (FailureException e) {
      logger.warn(OAUTH2_MESSAGE, "Could not execute OAuth2 " + requestTypeForLogging +
          " to " + LogUtil.logSafeQuote(httpRequest.uri().getStringValue()) +
          ": " + e.getMessage());
      return Optional.empty();
    }
  }
}
