/*
 * Builds fixed, relative redirect URIs under the default UI paths, inserting the authorization
 * server's id as one encoded path segment so each authorization server gets its own authorize and
 * session check targets.
 */
package com.taldezo.iam.oauth2.application.configuration.ui;

import static com.taldezo.iam.base.domain.service.uri.UrlUtils.urlEncodePathSegment;

import com.taldezo.iam.oauth2.api.domain.model.AuthorizationServerId;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;

import lombok.Builder;
import lombok.NoArgsConstructor;

import java.net.URI;

@Builder
@NoArgsConstructor
@PluginLicenseRestriction(moduleAffiliation = "OAuthServer")
@Plugin(displayName = "OAuth 2.0 Default Application UI", description =
        "Redirects OAuth 2.0 browser requests to the default IAM Loginapp UI endpoints.")
public class OAuth2DefaultSpaApplicationUiConfig implements OAuth2ApplicationUiConfig {

    @Override
    public URI authorizationEndpointRedirectUri(AuthorizationServerId asId) {
        // The trailing slash on the base matters, because resolve replaces the last base segment;
        // for id main this yields ui/app/auth/oauth2/authorization-servers/main/authorize.
        return URI.create("ui/app/auth/oauth2/authorization-servers/")
                .resolve(urlEncodePathSegment(asId.id()) + "/authorize");
    }

    @Override
    public URI checkSessionEndpointRedirectUri(AuthorizationServerId asId) {
        // Same construction under a base without the auth segment; for id main this yields
        // ui/app/oauth2/authorization-servers/main/session/check.
        return URI.create("ui/app/oauth2/authorization-servers/")
                .resolve(urlEncodePathSegment(asId.id()) + "/session/check");
    }
}
