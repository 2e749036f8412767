/*
 * Fetches OAuth2 access tokens with the Client Credentials Grant and caches one token per token
 * endpoint URI in a Caffeine loading cache. getAccessToken asks the cache, and a cache miss runs
 * URIAccessTokenCacheLoader. The loader builds the form parameters, lets the secret processor add
 * client authentication, sends the request through the HttpClient, and maps the JSON body into an
 * AccessTokenCacheEntry. Entries expire either after a fixed write duration or through
 * RemoteAccessTokenExpiry. An entry found to be expired on read is invalidated and loaded again.
 */
package com.taldezo.iam.oauth2.infrastructure.repository;

import static com.taldezo.iam.core.domain.model.http.HttpRequestParameter.httpRequestParameter;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.core.domain.model.http.HttpRequest;
import com.taldezo.iam.core.domain.model.http.HttpRequestHeader;
import com.taldezo.iam.core.domain.model.http.HttpRequestParameter;
import com.taldezo.iam.core.domain.model.http.HttpResponse;
import com.taldezo.iam.core.domain.model.http.client.HttpClient;
import com.taldezo.iam.core.domain.service.OAuth2ClientCredentialsGrantAccessTokenLoader;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.oauth2.domain.model.OAuth2Param;
import com.taldezo.iam.oauth2.domain.model.client.OAuth2ClientSideCredentials;
import com.taldezo.iam.oauth2.domain.model.client.OAuth2RequestBuilder;
import com.taldezo.iam.oauth2.domain.model.client.communication.OAuth2TokenRequestClientSecretProcessor;
import com.taldezo.iam.oauth2.infrastructure.transfer.response.RemoteAccessTokenResponse;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.benmanes.caffeine.cache.CacheLoader;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;
import com.github.benmanes.caffeine.cache.RemovalCause;
import com.github.benmanes.caffeine.cache.Ticker;
import com.nimbusds.oauth2.sdk.GrantType;

import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletionException;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NonNull;

/**
 * HTTPCLient-based implementation of {@link OAuth2ClientCredentialsGrantAccessTokenLoader}
 *
 * <p>Supports caching of access tokens retrieved from different locations (e.g. token endpoints), and requests new
 * access tokens using the OAuth2 Client Credentials Grant.
 */
public final class HttpClientOAuth2ClientCredentialsGrantAccessTokenLoader
    implements OAuth2ClientCredentialsGrantAccessTokenLoader {

  /**
   * Shared by the outer class and the nested loader, so cache removals and token fetches go to one
   * logger.
   */
  private static final ELogger LOG =
      ELoggerFactory.getLogger(HttpClientOAuth2ClientCredentialsGrantAccessTokenLoader.class);

  /**
   * Keyed by token endpoint URI, so each endpoint keeps its own token and is fetched
   * independently.
   */
  private final LoadingCache<@NonNull URI, @NonNull AccessTokenCacheEntry> accessTokenCache;

  @Builder
  private HttpClientOAuth2ClientCredentialsGrantAccessTokenLoader(@NonNull OAuth2ClientSideCredentials clientCredentials,
      @NonNull OAuth2TokenRequestClientSecretProcessor tokenEndpointAuthentication,
      @NonNull OAuth2RequestBuilder accessTokenRequestMethod, @NonNull HttpClient httpClient,
      @NonNull List<String> scopesToRequest, Duration expiresIn, Ticker ticker) {
    // Holds everything needed to build and send a token request, so the cache can load any
    // endpoint from just its URI.
    final URIAccessTokenCacheLoader accessTokenCacheLoader = URIAccessTokenCacheLoader.builder()
        .httpClient(httpClient)
        .scopesToRequest(scopesToRequest)
        .clientCredentials(clientCredentials)
        .tokenEndpointAuthentication(tokenEndpointAuthentication)
        .accessTokenRequestMethod(accessTokenRequestMethod)
        .build();

    // A supplied ticker replaces the system clock for expiry timing, which lets callers control
    // elapsed time; the initial capacity of 1 fits the usual case of a single endpoint.
    final Caffeine<@NonNull Object, @NonNull Object> cacheBuilder = Caffeine.newBuilder()
        .ticker(ticker != null ? ticker : Ticker.systemTicker())
        .removalListener(this::logRemoval)
        .initialCapacity(1);
    // A non-null expiresIn gives every entry the same lifetime counted from its write, whatever
    // the server returned; when it is null, the lifetime of each entry is decided by
    // RemoteAccessTokenExpiry.
    if (expiresIn != null) {
      cacheBuilder.expireAfterWrite(expiresIn);
    } else {
      cacheBuilder.expireAfter(new RemoteAccessTokenExpiry());
    }
    this.accessTokenCache = cacheBuilder.build(accessTokenCacheLoader);
  }

  @Override
  public String getAccessToken(URI tokenEndpoint) {
    return getAccessToken(tokenEndpoint, false);
  }

  /**
   * On a miss, the cache runs the loader synchronously on the calling thread, so this call blocks
   * on the HTTP request.
   */
  @Override
  public String getAccessToken(URI tokenEndpoint, boolean forceRefresh) {
    try {
      // A forced refresh clears the tokens for every endpoint, not only tokenEndpoint, and each
      // removal is logged by logRemoval.
      if (forceRefresh) {
        this.accessTokenCache.invalidateAll();
      }
      AccessTokenCacheEntry accessTokenEntry = Objects.requireNonNull(this.accessTokenCache.get(tokenEndpoint),
          "Unexpected null value for remote access token response.");
      // A second check on top of cache eviction: an entry the cache still holds but that reports
      // itself expired is dropped and fetched again before it is returned.
      if (accessTokenEntry.isExpired()) {
        this.accessTokenCache.invalidate(tokenEndpoint);
        accessTokenEntry = Objects.requireNonNull(this.accessTokenCache.get(tokenEndpoint),
            "Unexpected null value for remote access token response after invalidation.");
      }
      return accessTokenEntry.getAccessToken();
    } catch (CompletionException e) {
      throw new FailureException("Failed to fetch Access Token from tokenEndpoint "
          + LogUtil.logSafeQuote(tokenEndpoint.toASCIIString()) + ": " + e.getMessage(), e);
    }
  }

  /**
   * Registered as the cache removal listener; logs the endpoint key and the removal cause, such as
   * an explicit invalidation or an expiry.
   */
  private void logRemoval(final Object key, final Object value, final RemovalCause cause) {
    LOG.debug(String.format("Access token for %s was removed from cache because of %s.",
        LogUtil.logSafeQuote(key),
        LogUtil.logSafeQuote(cause.name())));
  }

  @AllArgsConstructor(access = AccessLevel.PACKAGE)
  @Builder
  private static class URIAccessTokenCacheLoader implements CacheLoader<@NonNull URI, AccessTokenCacheEntry> {

    @NonNull
    private final HttpClient httpClient;

    @NonNull
    private final List<String> scopesToRequest;

    @NonNull
    private final OAuth2ClientSideCredentials clientCredentials;

    @NonNull
    private final OAuth2TokenRequestClientSecretProcessor tokenEndpointAuthentication;

    @NonNull
    private final OAuth2RequestBuilder accessTokenRequestMethod;

    @Override
    public AccessTokenCacheEntry load(URI location) {
      // Rejects a null endpoint before any request is built.
      Objects.requireNonNull(location, "location must not be null.");

      // build access token request
      final HttpRequest httpRequest = buildClientCredentialsGrantRequest(location);

      // execute access token request
      return executeOAuth2Request(httpRequest);
    }

    /**
     * The list order is grant_type, then client_id, then scope when present. A scope list of
     * ["read", "write"] is sent as the single value "read write".
     */
    private HttpRequest buildClientCredentialsGrantRequest(URI location) {
      final List<HttpRequestParameter> params = new ArrayList<>();
      final List<HttpRequestHeader> headers = new ArrayList<>();
      params.add(httpRequestParameter(
          OAuth2Param.GRANT_TYPE.getParameterName(),
          GrantType.CLIENT_CREDENTIALS.getValue()));
      params.add(httpRequestParameter(
          OAuth2Param.CLIENT_ID.getParameterName(),
          this.clientCredentials.clientId().id()));
      // With an empty scope list, no scope parameter is sent at all.
      if (!this.scopesToRequest.isEmpty()) {
        params.add(httpRequestParameter(
            OAuth2Param.SCOPE.getParameterName(),
            String.join(" ", this.scopesToRequest)));
      }
      // Receives both mutable lists so it can add the secret as a parameter or as a header. It
      // must run after the base parameters are added and before the request is built from them.
      this.tokenEndpointAuthentication.putClientSecretInRequestData(location, params, headers, clientCredentials);
      return accessTokenRequestMethod.buildRequestWithParams(location, params, headers);
    }

    /**
     * Throws FailureException for a rejected status, and the message includes both the status and
     * the quoted response body.
     */
    private AccessTokenCacheEntry executeOAuth2Request(HttpRequest httpRequest) {
      LOG.debug(String.format("Obtaining access token via OAuth 2.0 Client Credentials Grant from %s.",
          LogUtil.logSafeQuote(httpRequest.uri().getStringValue())));
      final HttpResponse httpResponse = this.httpClient.execute(httpRequest);
      if (isFailure(httpResponse)) {
        throw new FailureException(
            String.format(
                "Failed to retrieve access token via OAuth2 Client Credentials Grant from %s: "
                    + "returned status %d (response body: %s).",
                LogUtil.logSafeQuote(httpRequest.uri().getStringValue()),
                httpResponse.status(),
                LogUtil.logSafeQuote(httpResponse.body())
            ));
      }
      final AccessTokenCacheEntry accessTokenCacheEntry = mapToTokenResponse(httpResponse);
      // Logs only the token lifetime in seconds, never the token value; for example, an expires_in
      // of 3600 is logged as 3600 seconds.
      LOG.info(String.format(
          "Successfully obtained access token via OAuth2 Client Credentials Grant from %s. "
              + "Token expires in %d seconds.",
          LogUtil.logSafeQuote(httpRequest.uri().getStringValue()),
          accessTokenCacheEntry.getExpiresIn().getSeconds()));
      return accessTokenCacheEntry;
    }

    /**
     * Uses a new ObjectMapper on each call. The expires_in value is read as seconds, so 300
     * becomes a five-minute Duration. Malformed JSON is turned into a FailureException.
     */
    private static AccessTokenCacheEntry mapToTokenResponse(HttpResponse httpResponse) {
      try {
        String responseBody = httpResponse.body();
        ObjectMapper mapper = new ObjectMapper();
        RemoteAccessTokenResponse accessTokenResponse = mapper.readValue(
            responseBody, RemoteAccessTokenResponse.class);
        return new AccessTokenCacheEntry(
            Duration.ofSeconds(accessTokenResponse.getExpiresIn()),
            accessTokenResponse.getAccessToken());
      } catch (JsonProcessingException e) {
        throw new FailureException("Could not parse OAuth2 Client Credentials Grant response: " + e.getMessage(),
            e);
      }
    }

    /**
     * Only 200 and 201 count as success. Any other status, for example 204 or 302, fails the load.
     */
    private static boolean isFailure(HttpResponse httpResponse) {
      return (httpResponse.status() != 200) && (httpResponse.status() != 201);
    }
  }

  public static HttpClientOAuth2ClientCredentialsGrantAccessTokenLoaderBuilder builder() {
    return new HttpClientOAuth2ClientCredentialsGrantAccessTokenLoaderBuilder();
  }
}
