package com.taldezo.iam.admin.application.configuration.users;

import com.taldezo.iam.common.api.domain.model.role.Role;

import java.util.Set;

/**
 * Selects an admin-app config, depending on a set of roles of a given admin user.
 */
public interface RolebasedConfigSelectionStrategy {

    /**
     * <p>
     * Checks whether a certain config is applicable for a certain admin with the given roles.
     * </p>
     * <em>In cases where multiple configs are applicable for an admin user, it is not specified, which config gets selected.</em>
     *
     * @param setting
     *            The config to be tested for applicability
     * @param adminUserRoles
     *            All roles of the admin user
     * @return If the config is applicable, <code>true</code> else <code>false</code>
     */
    boolean isConfigApplicapleForAdminWithRoles(AdminRoleSpecificSetting setting, Set<Role> adminUserRoles);
}
