/*
 * Stateless plugin that selects POST as the way OAuth 2.0 requests are built: logic() returns a
 * fresh OAuth2PostRequestBuilder on every call, so no builder instance is shared between callers
 * of the same configuration. Lombok supplies the builder and the no-argument constructor.
 */
package com.taldezo.iam.oauth2.application.configuration.client;

import com.taldezo.iam.oauth2.domain.model.client.OAuth2PostRequestBuilder;
import com.taldezo.iam.oauth2.domain.model.client.OAuth2RequestBuilder;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;

import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(displayName = "OAuth 2.0 POST Request",
        description = "Plugin to build an HTTP POST request. The parameters (e.g. scope) will be transmitted in "
                + "the request body with the 'application/x-www-form-urlencoded' format.")
@PluginLicenseRestriction(moduleAffiliation = "OAuthClient")
@Builder
@NoArgsConstructor
public final class OAuth2PostRequestBuilderConfig implements OAuth2RequestBuilderConfig {

    @Override
    public OAuth2RequestBuilder logic() {
        return new OAuth2PostRequestBuilder();
    }

}
