/*
 * Holds the configuration of one resource request made during OAuth 2.0 single sign-on and turns
 * it into an OAuth2ClientResourceRequestLogic. logic() converts the URL, the contained resource
 * configs and the request method config, but passes the access token processor through unchanged.
 * The logger and HTTP client come from the caller, so the config itself holds no runtime
 * dependencies.
 */
package com.taldezo.iam.oauth2.application.configuration.client;

import com.taldezo.iam.core.domain.model.http.client.HttpClient;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.oauth2.domain.model.client.communication.OAuth2ClientResourceRequestLogic;
import com.taldezo.iam.oauth2.domain.model.client.communication.OAuth2ResourceRequestSecretProcessor;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import java.net.URI;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(
    description =
        "Represents a resource request executed during OAuth 2.0 SSO in order to fetch information about the "
            + "identity of the user on the provider.",
    displayName = "OAuth 2.0 SSO Resource Request")
@PluginLicenseRestriction(moduleAffiliation = "OAuthClient")
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class OAuth2ClientResourceRequest {

  @StringProperty(
      description = "Resource URL to the protected resources.",
      optional = false,
      exampleValues = {
        "https://iam.example/auth/rest/oauth2/authorization-servers/myAS/resources/myResource",
        "https://www.googleapis.com/plus/v1/people/me",
        "https://apis.live.net/v5.0/me"
      })
  private String resourceURL;

  /**
   * Each entry is an AbstractOAuth2RemoteResourceConfig subclass, and logic() calls resource() on
   * each one in list order.
   */
  @PluginListProperty(
      description = "List of remote resources that will be included in the response to this request.",
      optional = false,
      minElements = 1)
  private List<AbstractOAuth2RemoteResourceConfig> containedResources;

  /**
   * Holds the name of the containedResources field as a string, so it has to change if that field
   * is renamed.
   */
  public static final String CONTAINED_RESOURCES_FIELD = "containedResources";

  /**
   * The default named here is the GET builder. logic() calls requestMethod.logic() directly, so a
   * null value throws a NullPointerException at that point.
   */
  @PluginProperty(
      description = "HTTP method to use for this request.",
      optional = true,
      defaultValue = OAuth2GetRequestBuilderConfig.class)
  private OAuth2RequestBuilderConfig requestMethod;

  @PluginProperty(
      description = "Specifies the Access Token format for resource requests.",
      optional = false)
  private OAuth2ResourceRequestSecretProcessor accessTokenConfig;

  public OAuth2ClientResourceRequestLogic logic(ELogger logger, HttpClient httpClient) {
    // URI.create throws IllegalArgumentException for a malformed resourceURL, so a bad URL shows
    // up when logic() is called, not when the config is built.
    return OAuth2ClientResourceRequestLogic.builder()
        .logger(logger)
        .httpClientInstance(httpClient)
        .resourceURI(URI.create(resourceURL))
        .resources(
            containedResources.stream().map(AbstractOAuth2RemoteResourceConfig::resource).toList())
        .requestMethod(requestMethod.logic())
        .secretProcessor(accessTokenConfig)
        .build();
  }
}
