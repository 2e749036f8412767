/*
 * Configures subject token validation for token exchange through OpenID Connect discovery. The
 * issuer list limits which tokens are accepted, and the HTTP client and refresh time feed two
 * remote loaders, one for discovery documents and one for JWKS data. The builder constructor sets
 * only the three configured values; the loaders are created later in initializeJwksLoader, which
 * is marked to run after configuration activation. Until that method has run, getRemoteJwksLoader
 * and getRemoteDiscoveryLoader return null, so callers depend on the activation step having
 * happened first.
 */
package com.taldezo.iam.oauth2.application.configuration.tokenexchange;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.common.domain.service.jwt.signature.HttpClientRemoteJWKSetLoader;
import com.taldezo.iam.common.domain.service.jwt.signature.RemoteJWKSetLoader;
import com.taldezo.iam.core.misc.util.httpclient.HttpClientConfig;
import com.taldezo.iam.oauth2.application.configuration.OAuth2IssuerIdConfig;
import com.taldezo.iam.oauth2.domain.service.tokenexchange.HttpClientRemoteDiscoveryLoader;
import com.taldezo.iam.oauth2.domain.service.tokenexchange.RemoteDiscoveryLoader;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.time.Duration;
import java.util.List;

@Plugin(
  displayName = "OIDC Discovery Subject Token Validation",
  description = "<p>Subject token validation based on OpenID Connect discovery.</p>\n" +
                "<p>The subject token \"iss\" claim will be checked against the list of allowed token issuers and " +
                "used to determine\n" +
                "the OIDC discovery endpoint (see the <a href=\"https://openid.net/specs/openid-connect-discovery-1_0.html#ProviderConfig\"\n" +
                "target=\"_blank\">OIDC discovery specifications</a>). " +
                "The JWKS keys obtained through OIDC discovery at that\n" +
                "URL will then be used for the subject token signature validation.</p>"
)
@NoArgsConstructor
@PluginLicenseRestriction(moduleAffiliation = "OAuthTokenExchange")
@FieldDefaults(level = AccessLevel.PRIVATE)
public final class OAuth2OIDCDiscoverySubjectTokenValidationConfig implements OAuth2SubjectTokenValidationConfig {

  /**
   * Must hold at least one issuer; unlike the unsigned claims extractor, an empty list is not an
   * accepted setting here.
   */
  @PluginListProperty(description = "Only tokens issued by these issuers can be exchanged at the endpoint.",
                      optional = false, minElements = 1)
  @Getter
  List<OAuth2IssuerIdConfig> allowedTokenIssuers;

  /**
   * Optional; when not configured, the annotation names HttpClientConfig itself as the default. It
   * is read only in initializeJwksLoader to build the client that both loaders share.
   */
  @PluginProperty(description = "The HTTP client used to fetch the JWKS data.", optional = true,
                  defaultValue = HttpClientConfig.class, displayName = "HTTP Client")
  @Getter
  HttpClientConfig httpClient;

  /**
   * The same value becomes the cache duration of both loaders. For example, the default 2880
   * minutes gives Duration.ofMinutes(2880), which is 48 hours. An int the builder leaves unset
   * stays 0.
   */
  @IntegerProperty(
    description = "Time in minutes after which cached data from the discovery endpoint URL and the JWKS URL is refreshed.\n" +
                  "<p>The refresh is asynchronous: the first request after this time still receives the previously cached data and triggers a reload in the background.</p>\n" +
                  "<p>Subsequent requests receive the refreshed data.</p>\n" +
                  "<p>Data not requested for twice this time expires and is reloaded synchronously on the next request, " +
                  "so served data is never older than twice this time.</p>\n" +
                  "<p>The JWKS data is additionally reloaded if a key is not yet known, or if a signature check with a known key fails.</p>\n" +
                  "<p>If a refresh fails, the previously fetched data is kept while the entry is still in use.</p>",
    displayName = "Cache Refresh Time [minutes]", exampleValues = { 60, 1440, 2880, 10080, 302400 },
    minValue = 1, optional = true, defaultValue = 2880
  )
  int cacheRefreshTimeInMinutes;

  /**
   * Assigned only in initializeJwksLoader; neither constructor nor the builder sets it or the
   * discovery loader below.
   */
  RemoteJWKSetLoader remoteJwksLoader;
  RemoteDiscoveryLoader remoteDiscoveryLoader;

  @Builder
  public OAuth2OIDCDiscoverySubjectTokenValidationConfig(List<OAuth2IssuerIdConfig> allowedTokenIssuers,
                                                         int cacheRefreshTimeInMinutes, HttpClientConfig httpClient) {
    this.allowedTokenIssuers = allowedTokenIssuers;
    this.cacheRefreshTimeInMinutes = cacheRefreshTimeInMinutes;
    this.httpClient = httpClient;
  }

  @AfterConfigActivation
  void initializeJwksLoader() {
    try {
      // One client instance is created and passed to both loaders, so discovery and JWKS fetches
      // share its settings.
      var httpClientImpl = httpClient.createHttpClientForDomainClasses();
      remoteJwksLoader =
        new HttpClientRemoteJWKSetLoader(httpClientImpl, Duration.ofMinutes(cacheRefreshTimeInMinutes));
      remoteDiscoveryLoader =
        new HttpClientRemoteDiscoveryLoader(httpClientImpl, Duration.ofMinutes(cacheRefreshTimeInMinutes));
    } catch (GeneralSecurityException | IOException e) {
      // Checked failures are wrapped in FailureException, with the original kept as the cause.
      // When creating the client itself fails, neither loader is assigned and both getters keep
      // returning null.
      throw new FailureException("Could not initialize HTTP client: " + e.getMessage(), e);
    }
  }

  /**
   * Returns null if initializeJwksLoader has not run, or if it failed before this loader was
   * created.
   */
  public RemoteJWKSetLoader getRemoteJwksLoader() {
    return remoteJwksLoader;
  }

  public RemoteDiscoveryLoader getRemoteDiscoveryLoader() {
    return remoteDiscoveryLoader;
  }
}
