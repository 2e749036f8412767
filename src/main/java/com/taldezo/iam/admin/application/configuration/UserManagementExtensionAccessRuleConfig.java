/*
 * Holds one configured rule that pairs a User Management Extension id with the roles allowed to
 * view it, and builds the action name for that id. The plugin framework fills the fields from the
 * annotated properties, or callers use the builder or the all-args constructor, and Lombok getters
 * expose them.
 */
package com.taldezo.iam.admin.application.configuration;

import com.taldezo.iam.admin.domain.model.administrator.permissions.Actions;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import jakarta.annotation.Nullable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Plugin(description = "Defines fine-grained permissions for User Management Extensions.")
@Getter
@NoArgsConstructor
@Builder
@AllArgsConstructor
public final class UserManagementExtensionAccessRuleConfig {

    /**
     * Mandatory property; its value becomes the part inside the braces of toAction.
     */
    @StringProperty(optional = false,
            description = "The ID of a User Management Extension for which to configure the access.")
    private String id;

    @StringProperty(optional = true,
            description = "Defines the set of required roles needed to view the specified User Management Extension. Multiple roles are "
                    + "specified as a comma-separated list. Without a value, access is always denied. The special value 'NO "
                    + "RESTRICTION' allows access for any authenticated admin, without role restrictions.",
            suggestedValues =  {
        "NO RESTRICTION",
        "useradmin",
        "tokenadmin",
        "helpdesk",
        "sysadmin",
        "superadmin",
        "useradmin,tokenadmin",
        "useradmin,helpdesk",
        "tokenadmin,helpdesk",
        "sysadmin,superadmin",
        "useradmin,tokenadmin,helpdesk,sysadmin,superadmin"
    })
    @Nullable
    private String roles;

    /**
     * The action is fixed to displayUserManagementExtensions, unlike
     * ContextDataAccessRule.toAction, which takes it as a parameter; id audit gives
     * displayUserManagementExtensions{audit}, and a null id gives
     * displayUserManagementExtensions{null}.
     */
    public static String toAction(String userManagementExtensionId) {
        return Actions.displayUserManagementExtensions.name() + "{" + userManagementExtensionId + "}";
    }

}
