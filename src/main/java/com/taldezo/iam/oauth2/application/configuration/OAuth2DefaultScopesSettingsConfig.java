package com.taldezo.iam.oauth2.application.configuration;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;

import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * Scope filtering where a requested scope is offered only when its name is a persistent role of
 * the user or a flow tag acquired in the current flow.
 */
@Plugin(
        displayName = "Default OAuth 2.0 Scope Filtering",
        description = "A requested scope is offered on the consent page only when it is covered by a persistent user role "
                + "or an acquired flow tag of the same name."
)
@PluginLicenseRestriction(moduleAffiliation = "OAuthServer")
@Builder
@NoArgsConstructor
public final class OAuth2DefaultScopesSettingsConfig implements OAuth2ScopesSettingsConfig {

    // No properties; the scopes are matched against the user's roles and the current flow tags.

}
