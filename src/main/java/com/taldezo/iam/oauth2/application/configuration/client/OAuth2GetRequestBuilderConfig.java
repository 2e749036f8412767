/*
 * Plugin config for the GET request method, and the default named for
 * OAuth2ClientResourceRequest.requestMethod. It has no properties of its own.
 */
package com.taldezo.iam.oauth2.application.configuration.client;

import com.taldezo.iam.oauth2.domain.model.client.OAuth2GetRequestBuilder;
import com.taldezo.iam.oauth2.domain.model.client.OAuth2RequestBuilder;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;

import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(
    description =
        "Plugin to build an HTTP GET request. The parameters (e.g. scope) will be transmitted "
            + "as HTTP query parameters.",
    displayName = "OAuth 2.0 GET Request")
@PluginLicenseRestriction(moduleAffiliation = "OAuthClient")
@Builder
@NoArgsConstructor
public final class OAuth2GetRequestBuilderConfig implements OAuth2RequestBuilderConfig {

  @Override
  public OAuth2RequestBuilder logic() {
    // Returns a new OAuth2GetRequestBuilder on every call, so two built request logics never share
    // a builder instance from this method.
    return new OAuth2GetRequestBuilder();
  }
}
