/*
 * Configures a role provider that returns a fixed list of role entries. The entries are kept
 * exactly as the strings that were configured.
 */
package com.taldezo.iam.login.application.configuration.targetapp;

import com.taldezo.iam.flow.shared.application.configuration.valueprovider.RoleProviderConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.StringListProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.Singular;

import java.util.List;

@Plugin(
        description = "Provides a list of statically configured roles.",
        displayName = "Static Roles"
)
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class StaticRolesProviderConfig implements RoleProviderConfig {
    @StringListProperty(
            description = "List of role names. " +
                    "The role can be followed by an idle timeout and a lifetime, each seperated by a colon.",
            exampleElements = {"roleA", "admin:600:3600"},
            optional = false)
    @Singular
    private List<String> roles;

    /**
     * This returns the list as stored, including any ":idle:lifetime" suffixes.
     */
    public List<String> getRoles() {
        return roles;
    }
}
