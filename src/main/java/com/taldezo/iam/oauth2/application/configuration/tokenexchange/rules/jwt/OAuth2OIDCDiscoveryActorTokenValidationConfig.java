/*
 * Configures actor token validation that checks signatures with keys found through each issuer's
 * OpenID Connect discovery and JWKS endpoints. The framework fills three properties: allowed
 * issuers, an HTTP client config and a refresh time. After activation, initializeJwksLoader builds
 * one HttpClient from the config and gives it to both a JWKS loader and a discovery loader, each
 * with the same refresh Duration. The two loader getters return null until that hook has run, so
 * callers must read them only after activation.
 */
package com.taldezo.iam.oauth2.application.configuration.tokenexchange.rules.jwt;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.common.domain.service.jwt.signature.HttpClientRemoteJWKSetLoader;
import com.taldezo.iam.common.domain.service.jwt.signature.RemoteJWKSetLoader;
import com.taldezo.iam.core.domain.model.http.client.HttpClient;
import com.taldezo.iam.core.misc.util.httpclient.HttpClientConfig;
import com.taldezo.iam.oauth2.application.configuration.OAuth2IssuerIdConfig;
import com.taldezo.iam.oauth2.domain.service.tokenexchange.HttpClientRemoteDiscoveryLoader;
import com.taldezo.iam.oauth2.domain.service.tokenexchange.RemoteDiscoveryLoader;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.time.Duration;
import java.util.List;

/**
 * Configuration for issuer token validation using discovery endpoint.
 */
@Plugin(
    displayName = "OIDC Discovery Actor Token Validation",
    description = "<p>Actor token validation based on OpenID Connect discovery.</p>\n" +
    "<p>Requires an actor token to be present in the token exchange request, and checks the signature using the issuer's OIDC endpoints.\n" +
    "Tokens are expected to have at least the following claims: iss, sub, exp. The token must not be expired.</p>")
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OAuth2OIDCDiscoveryActorTokenValidationConfig implements OAuth2ActorTokenValidationConfig {

  /**
   * Required, with at least one element; unlike the unsigned extractor, an empty list is not read
   * as allowing all issuers.
   */
  @Getter
  @PluginListProperty(
      description = "Only tokens issued by these issuers can be exchanged at the endpoint.",
      optional = false,
      minElements = 1)
  private List<OAuth2IssuerIdConfig> allowedTokenIssuers;

  /**
   * The description says the framework supplies a default HttpClientConfig if none is set;
   * initializeJwksLoader dereferences it directly.
   */
  @Getter
  @PluginProperty(
      displayName = "HTTP Client",
      description = "The HTTP client used to fetch the JWKS data.",
      optional = true,
      defaultValue = HttpClientConfig.class)
  private HttpClientConfig httpClient;

  /**
   * Has no getter; it is only read in initializeJwksLoader through Duration.ofMinutes. The default
   * of 2880 minutes is 48 hours. With 60, the description's ceiling of twice the time means data
   * is at most 120 minutes old. minValue 1 rules out a zero or negative Duration.
   */
  @IntegerProperty(
      displayName = "Cache Refresh Time [minutes]",
      description = "Time in minutes after which cached data from the discovery endpoint URL and the JWKS URL is refreshed.\n" +
               "<p>The refresh is asynchronous: the first request after this time still receives the previously cached data and triggers a reload in the background.</p>\n" +
               "<p>Subsequent requests receive the refreshed data.</p>\n" +
               "<p>Data not requested for twice this time expires and is reloaded synchronously on the next request, so served data is never older than twice this time.</p>\n" +
               "<p>The JWKS data is additionally reloaded if a key is not yet known, or if a signature check with a known key fails.</p>\n" +
               "<p>If a refresh fails, the previously fetched data is kept while the entry is still in use.</p>",
      minValue = 1,
      optional = true,
      defaultValue = 2880,
      exampleValues = {60, 1440, 2880, 10080, 302400})
  private int cacheRefreshTimeInMinutes;

  /**
   * Takes the refresh time before the HTTP client, unlike the field order. The Lombok all-args
   * constructor takes all five instance fields, including both loaders, so the two do not clash.
   */
  public OAuth2OIDCDiscoveryActorTokenValidationConfig(List<OAuth2IssuerIdConfig> allowedTokenIssuers,
      int cacheRefreshTimeInMinutes, HttpClientConfig httpClient) {
    this.allowedTokenIssuers = allowedTokenIssuers;
    this.cacheRefreshTimeInMinutes = cacheRefreshTimeInMinutes;
    this.httpClient = httpClient;
  }

  /**
   * Runs once the framework has activated this config, so the HTTP client and refresh time are set
   * by then.
   */
  @AfterConfigActivation
  void initializeJwksLoader() {
    try {
      // Only one client is created, and both loaders below share it.
      HttpClient httpClientImpl = httpClient.createHttpClientForDomainClasses();
      remoteJwksLoader = new HttpClientRemoteJWKSetLoader(httpClientImpl, Duration.ofMinutes(cacheRefreshTimeInMinutes));
      remoteDiscoveryLoader = new HttpClientRemoteDiscoveryLoader(httpClientImpl, Duration.ofMinutes(cacheRefreshTimeInMinutes));
    } catch (GeneralSecurityException | IOException e) {
      // Rethrows the checked failures as FailureException, keeping the message and cause, so the
      // hook does not return normally with the loaders left null.
      throw new FailureException("Could not initialize HTTP client: " + e.getMessage(), e);
    }
  }

  /**
   * Set only by initializeJwksLoader or the all-args constructor; the three-argument constructor
   * and the no-args constructor leave it null.
   */
  @Getter
  private RemoteJWKSetLoader remoteJwksLoader;

  /**
   * Has the same lifecycle as remoteJwksLoader, and the two share one HttpClient.
   */
  @Getter
  private RemoteDiscoveryLoader remoteDiscoveryLoader;

}
