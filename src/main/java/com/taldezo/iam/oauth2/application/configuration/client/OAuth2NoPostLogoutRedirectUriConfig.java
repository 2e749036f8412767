/*
 * Post-logout redirect URI plugin with no settings. getUri always returns an empty Optional, which
 * is how the interface reports that no URI is to be included, so callers must test for presence
 * rather than read a value.
 */
package com.taldezo.iam.oauth2.application.configuration.client;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;

import lombok.Builder;
import lombok.NoArgsConstructor;

import java.net.URI;
import java.util.Optional;

@Plugin(displayName = "OIDC No Post Logout Redirect URI",
        description = "<p>Does not include a post logout redirect URI back to the SPA in a RP-initiated logout. " +
                      "</p><p>Possible further user agent redirects are handled by the AS.<p/>")
@PluginLicenseRestriction(moduleAffiliation = "OAuthClient")
@Builder
@NoArgsConstructor
public class OAuth2NoPostLogoutRedirectUriConfig implements OAuth2PostLogoutRedirectUriConfig {

    @Override
    public Optional<URI> getUri() {
        return Optional.empty();
    }

}
