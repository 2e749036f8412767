/*
 * Picks per-admin settings from the admin's roles. The first role-specific setting that the
 * injected strategy accepts supplies either the user repository configuration or the assignable
 * user roles. When none does, the defaults are used instead. Each public method runs the search on
 * its own and falls back per value, so a setting can match yet still yield the default repository
 * if it has no repository configuration.
 */
package com.taldezo.iam.admin.application.configuration.users;

import com.taldezo.iam.common.api.domain.model.role.Role;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import static com.google.common.base.Preconditions.checkNotNull;

public class RoleSpecificConfigSelector {

    private static final ELogger LOG = ELoggerFactory.getLogger(RoleSpecificConfigSelector.class);

    private final List<AdminRoleSpecificSetting> adminRoleSpecificSettings;
    private final UserRepositoryConfiguration defaultUserRepositoryConfig;
    private final List<String> defaultAvailableUserRoles;
    private final RolebasedConfigSelectionStrategy selectionStratetgy;

    /**
     * Package-private. checkNotNull throws NullPointerException for a null settings list or
     * default repository. Default roles and the strategy are stored unchecked, so a null default
     * role list is passed straight through by getAvailableUserRoles.
     */
    RoleSpecificConfigSelector(List<AdminRoleSpecificSetting> adminRoleSpecificSettings,
            UserRepositoryConfiguration defaultUserRepositoryConfig,
            List<String> defaultAvailableUserRoles, RolebasedConfigSelectionStrategy selectionStratetgy) {
        this.adminRoleSpecificSettings = checkNotNull(adminRoleSpecificSettings);
        this.defaultUserRepositoryConfig = checkNotNull(defaultUserRepositoryConfig);
        this.defaultAvailableUserRoles = defaultAvailableUserRoles;
        this.selectionStratetgy = selectionStratetgy;
    }

    public UserRepositoryConfiguration getUserRepositorySettings(Set<Role> adminRoles) {

        Optional<AdminRoleSpecificSetting> specificSetting = findSpecificSettings(adminRoles);

        // Both checks are needed: a matching setting may leave its repository unset, and then the
        // default is returned.
        if (specificSetting.isPresent() && specificSetting.get().getUserRepositoryConfiguration().isPresent()) {
            LOG.debug("Selected specific user store requiring admin roles: " + specificSetting.get().getRequiredAdminRoles());

            return specificSetting.get().getUserRepositoryConfiguration().get();
        }

        return defaultUserRepositoryConfig;
    }

    public List<String> getAvailableUserRoles(Set<Role> adminRoles) {

        Optional<AdminRoleSpecificSetting> specificSetting = findSpecificSettings(adminRoles);

        // An empty role list counts as unset. For example, a matching setting with [] yields the
        // default role list.
        if (specificSetting.isPresent() && (!specificSetting.get().getAvailableUserRoles().isEmpty())) {
            LOG.debug("Selected specific user roles requiring admin roles: " + specificSetting.get().getRequiredAdminRoles());

            return specificSetting.get().getAvailableUserRoles();
        }

        return defaultAvailableUserRoles;
    }

    /**
     * Settings are tested in list order and the first one accepted wins. An admin with an empty
     * role set never matches, so such an admin always gets the defaults.
     */
    private Optional<AdminRoleSpecificSetting> findSpecificSettings(Set<Role> adminRoles) {
        return adminRoleSpecificSettings.stream()
                .filter(setting -> !adminRoles.isEmpty())
                .filter(settings -> selectionStratetgy.isConfigApplicapleForAdminWithRoles(settings, adminRoles))
                .findFirst();
    }
}
