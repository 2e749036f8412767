/*
 * Declares the plugin configuration for a scope condition that pairs a scope matcher with a flow
 * condition. It holds data only: Lombok generates the getters, the builder and both constructors.
 * Code that reads it gets the matcher and the condition through the getters. It implements
 * OAuth2ScopeConditionConfig, so it can be used wherever that condition type is expected.
 */
package com.taldezo.iam.oauth2.application.configuration.scope;

import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.oauth2.api.application.configuration.provider.scope.OAuth2ScopeConditionConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * Configures a flow condition-based OAuth 2.0 scope condition.
 *
 */
@Plugin(
        description = "<p>Configures a OAuth 2.0 scope condition.</p>"
            + "<p>The scope is matched against the \"" + FlowConditionBasedOAuth2ScopeConditionConfig.SCOPE_MATCHER_DISPLAY_NAME + "\" pattern. "
            + "A scope is allowed if it matches the regex and the condition is fulfilled.</p>",
        displayName = "Flow Condition-based OAuth 2.0 Scope Condition"
)
@PluginLicenseRestriction(moduleAffiliation = "OAuthServer")
@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class FlowConditionBasedOAuth2ScopeConditionConfig implements OAuth2ScopeConditionConfig {

    /**
     * Required matcher that picks which scopes this condition applies to. Its display name comes
     * from the shared constant below.
     */
    @PluginProperty(
            description = "Matches the scope to check.",
            displayName = FlowConditionBasedOAuth2ScopeConditionConfig.SCOPE_MATCHER_DISPLAY_NAME,
            optional = false
    )
    private OAuth2ScopeMatcherConfig scopeMatcher;

    /**
     * Compile-time constant, so it can appear inside annotation values. The class description and
     * the scopeMatcher property both use it, so their text always shows the same name.
     */
    public static final String SCOPE_MATCHER_DISPLAY_NAME = "Scope Matcher";

    /**
     * Required flow condition that is paired with the matched scope. Its type comes from the flow
     * API, so this class holds only the reference.
     */
    @PluginProperty(
            description = "The condition that must be fulfilled. If the condition is not fulfilled, the scope is restricted and thus can not be granted.",
            optional = false
    )
    private FlowConditionConfig condition;

}
