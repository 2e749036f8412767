package com.taldezo.iam.oauth2.application.configuration.authorization;

import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;

import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * Condition that checks if an OpenID Connect Request has a parameter prompt=none.
 *
 * No other value is allowed.
 */
@Plugin(displayName = "OIDC prompt=none Condition",
        description = "Condition that is fulfilled if the current OpenID Connect authorization request requires 'prompt=none' (and no other prompt). "
                + "If there is no current OpenID Connect request, the condition is not fulfilled.")
@PluginLicenseRestriction(moduleAffiliation = "OAuthServer")
@Builder
@NoArgsConstructor
public final class OpenIdConnectPromptNoneConditionConfig implements FlowConditionConfig {

}
