/*
 * Declares the plugin configuration for a scope condition that pairs a scope matcher with a list
 * of role provider configs. Like the flow-based variant, it holds data only: Lombok generates the
 * getters, the builder and both constructors. It implements OAuth2ScopeConditionConfig, so it can
 * be used wherever that condition type is expected.
 */
package com.taldezo.iam.oauth2.application.configuration.scope;

import com.taldezo.iam.flow.shared.application.configuration.valueprovider.RoleProviderConfig;
import com.taldezo.iam.oauth2.api.application.configuration.provider.scope.OAuth2ScopeConditionConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * Configures a role-based OAuth 2.0 scope condition.
 *
 */
@Plugin(
        description = "<p>Configures a OAuth 2.0 scope condition.</p>"
                + "<p>The scope is matched against the \"" + RoleBasedOAuth2ScopeConditionConfig.SCOPE_MATCHER_DISPLAY_NAME + "\" pattern. "
                + "A scope is allowed if it matches the regex and it is covered by a matching role.</p>",
        displayName = "Role-based OAuth 2.0 Scope Condition"
)
@PluginLicenseRestriction(moduleAffiliation = "OAuthServer")
@NoArgsConstructor
@AllArgsConstructor
@Getter
@Builder
public class RoleBasedOAuth2ScopeConditionConfig implements OAuth2ScopeConditionConfig {

    /**
     * Required matcher that picks which scopes this condition covers. Its display name comes from
     * the constant below.
     */
    @PluginProperty(
            description = "Matches the scope to check.",
            displayName = RoleBasedOAuth2ScopeConditionConfig.SCOPE_MATCHER_DISPLAY_NAME,
            optional = false
    )
    private OAuth2ScopeMatcherConfig scopeMatcher;

    /**
     * A compile-time constant that can be placed in annotations. It appears in both the class
     * description and the scopeMatcher display name, so both show the same text.
     */
    public static final String SCOPE_MATCHER_DISPLAY_NAME = "Scope Matcher";

    /**
     * Required list of role provider configs whose roles the description says the scope is checked
     * against. This class only holds the list; it does not evaluate the roles.
     */
    @PluginListProperty(
            description = "Plugin to determine the roles to match the scope against.",
            optional = false
    )
    private List<RoleProviderConfig> roleProvider;

}
