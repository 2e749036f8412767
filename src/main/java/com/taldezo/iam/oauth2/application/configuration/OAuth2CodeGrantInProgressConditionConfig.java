package com.taldezo.iam.oauth2.application.configuration;

import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;

import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * Configuration of the OAuth 2.0 Authorization Code Grant in progress flow condition.
 */
@NoArgsConstructor
@Builder
@Plugin(
        displayName = "OAuth 2.0 Authorization Code Grant In Progress",
        description = "Flow condition which evaluates to true if the current flow has been started using OAuth 2.0 / OpenID Connect Authorization Code Grant."
)
@PluginLicenseRestriction(moduleAffiliation = "OAuthServer")
public class OAuth2CodeGrantInProgressConditionConfig implements FlowConditionConfig {
}
