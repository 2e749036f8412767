/*
 * Plugin settings that give the scope filter a list of conditions, the first named type that
 * OAuth2ScopesSettingsConfig takes here. The license restriction ties the plugin to the
 * OAuthServer module, and Lombok supplies the getter, the builder and both constructors.
 */
package com.taldezo.iam.oauth2.application.configuration;

import com.taldezo.iam.oauth2.api.application.configuration.provider.scope.OAuth2ScopeConditionConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * Scope filtering where a requested scope is offered when one of the configured conditions allows
 * it.
 */
@Plugin(
        displayName = "Custom OAuth 2.0 Scope Filtering",
        description = "A requested scope is offered on the consent page when one of the configured scope conditions allows it."
)
@PluginLicenseRestriction(moduleAffiliation = "OAuthServer")
@NoArgsConstructor
@AllArgsConstructor
@Getter
@Builder
public final class OAuth2CustomScopesSettingsConfig implements OAuth2ScopesSettingsConfig {

    /**
     * Marked not optional, so the plugin framework requires the list; with the no-argument
     * constructor it stays null until set.
     */
    @PluginListProperty(
            description = "Conditions of which at least one must allow a scope for it to be offered.",
            optional = false
    )
    private List<OAuth2ScopeConditionConfig> conditions;

}
