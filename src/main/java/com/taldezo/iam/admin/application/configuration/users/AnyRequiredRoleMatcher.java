/*
 * Selects a role-specific setting when the admin holds at least one of its required roles.
 */
package com.taldezo.iam.admin.application.configuration.users;

import com.taldezo.iam.common.api.domain.model.role.Role;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;

import java.util.Set;

import lombok.Builder;
import lombok.NoArgsConstructor;

import org.apache.commons.collections4.CollectionUtils;

@Plugin(
        description = "Strategy to select role specific configurations based on the admin's roles."
                + "<p>Selects a configuration if the admin has any of the roles required by the configuration.</p>",
        displayName = "Any Required Role Matches"
)
@NoArgsConstructor
@Builder
public class AnyRequiredRoleMatcher implements RolebasedConfigSelectionStrategy {

    @Override
    public boolean isConfigApplicapleForAdminWithRoles(AdminRoleSpecificSetting config, Set<Role> adminRoles) {
        // A match needs a shared element, so a setting that requires no roles, or an admin with no
        // roles, never matches. For required roles A and B and an admin holding only B, the result
        // is true.
        return CollectionUtils.containsAny(config.getRequiredAdminRoles(), adminRoles);
    }

}
