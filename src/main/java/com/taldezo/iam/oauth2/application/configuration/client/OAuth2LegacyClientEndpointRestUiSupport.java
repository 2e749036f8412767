/*
 * Plugin with no settings whose redirect URI is a fixed relative path with no scheme and no
 * leading slash, so whoever uses it resolves it against their own base; a new URI is built per
 * call.
 */
package com.taldezo.iam.oauth2.application.configuration.client;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;

import lombok.Builder;
import lombok.NoArgsConstructor;

import java.net.URI;

@Plugin(displayName = "OAuth 2.0 Legacy Client Endpoint UI Redirect",
        description = "Redirects (relative) to the UI.")
@PluginLicenseRestriction(moduleAffiliation = "OAuthClient")
@Builder
@NoArgsConstructor
public class OAuth2LegacyClientEndpointRestUiSupport implements OAuth2LegacyClientEndpointSupport {

    @Override
    public URI redirectUri() {
        return URI.create("ui/app/oauth2/client");
    }

}
