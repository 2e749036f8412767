/*
 * Selects a role-specific setting when the admin holds every role it requires. An admin with no
 * roles matches nothing, while a setting that requires no roles matches any admin holding at least
 * one role.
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
                + "<p>Selects a configuration if the admin has all of the roles required by the configuration. "
                + "If a configuration requires no roles, it is always selected.</p>",
        displayName = "All Required Roles Match"
)
@NoArgsConstructor
@Builder
public class AllRequiredRolesMatcher implements RolebasedConfigSelectionStrategy {

    @Override
    public boolean isConfigApplicapleForAdminWithRoles(AdminRoleSpecificSetting config, Set<Role> adminRoles) {
        // The emptiness check runs first, so for an admin with no roles the required roles are
        // never parsed.
        return !adminRoles.isEmpty()
                && CollectionUtils.isSubCollection(config.getRequiredAdminRoles(), adminRoles);
    }
}
