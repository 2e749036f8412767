/*
 * Redirect URI plugin with no fields and no methods; its type alone is the configured choice,
 * because the interface it implements declares nothing to call.
 */
package com.taldezo.iam.oauth2.application.configuration.client;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;

import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(displayName = "OAuth 2.0 No Redirect URI",
        description = "Does not include the redirect URI in OAuth 2.0 authorization requests.")
@PluginLicenseRestriction(moduleAffiliation = "OAuthClient")
@Builder
@NoArgsConstructor
public class OAuth2NoRedirectUriConfig implements OAuth2RedirectUriConfig {

}
