/*
 * Holds the settings for a flow condition plugin that compares the user's roles against one
 * regular expression. The plugin annotations declare how each property is presented and validated.
 * Lombok supplies getters, a builder and both constructors, so instances can come from
 * configuration loading or be built in code.
 */
package com.taldezo.iam.flow.shared.application.configuration.condition;

import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.flow.shared.application.configuration.valueprovider.RoleProviderConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.RegexProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import java.util.List;
import java.util.regex.Pattern;

@Plugin(description = "Condition that is fulfilled if the user has at least one role that matches the configured "
        + "regular expression. "
        + "Note: If the user does not exist (i.e., is not identified) an exception is thrown (configuration error).",
        displayName = "Has Matching Role")
@Getter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class RoleMatchingConditionConfig implements FlowConditionConfig {
    /**
     * Required and must hold at least one provider, since with no provider there would be no roles
     * to test the pattern against.
     */
    @PluginListProperty(
            description = "Role Providers which provide the roles against which the role pattern is checked.",
            optional = false, minElements = 1)
    private List<RoleProviderConfig> roleProviders;

    /**
     * Required; the example values show the pattern may be a literal role name, an alternation or
     * a prefix followed by a wildcard.
     */
    @RegexProperty(
            description = "Pattern that is checked against the user's roles. If the user has at least one role that "
                    + "matches the pattern, the condition evaluates to true.",
            optional = false,
            exampleValues = {"WEAK", "(admin|operator)", "developer.*"})
    private Pattern rolePattern;
}
