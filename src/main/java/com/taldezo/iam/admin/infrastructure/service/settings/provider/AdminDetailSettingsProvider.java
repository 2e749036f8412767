/*
 * Builds the settings for the administrator detail page from the optional
 * administrators-management configuration, and yields nothing when that configuration is absent.
 * The profile items come from the rows configured for the detail page. Role combinations are
 * filtered per request against the current administrator. Lock reasons, the super admin role and
 * the enforce-combinations flag are passed through from the configuration unchanged.
 */
package com.taldezo.iam.admin.infrastructure.service.settings.provider;

import com.taldezo.iam.admin.application.configuration.administrators.AdministratorsManagement;
import com.taldezo.iam.admin.application.service.SettingsProvider;
import com.taldezo.iam.admin.application.service.settings.AdminDetailSettings;
import com.taldezo.iam.admin.application.service.settings.Settings;
import com.taldezo.iam.admin.application.service.settings.UserProfileItemSettings;
import com.taldezo.iam.admin.application.system.AdminappPage;
import com.taldezo.iam.admin.domain.model.administrator.ExtendedCurrentAdministrator;
import com.taldezo.iam.admin.infrastructure.service.ProfileItems;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.common.api.domain.model.role.Role;
import com.taldezo.iam.common.application.configuration.userprofile.UserProfileItemConfig;
import com.taldezo.iam.common.domain.model.role.RoleCombination;
import com.taldezo.iam.common.domain.model.role.RolesUtil;
import com.taldezo.iam.common.domain.model.user.profileitems.UserProfileItemDetails;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

public class AdminDetailSettingsProvider implements SettingsProvider {

    /**
     * When empty, getSettings returns an empty Optional and no settings are built for this page.
     */
    private final Optional<AdministratorsManagement> adminConfig;
    private final PluginConfigToLogic toLogic;
    private final ExtendedCurrentAdministrator currentAdministrator;

    @SuppressFBWarnings(justification = "generated code")
    public AdminDetailSettingsProvider(Optional<AdministratorsManagement> adminConfig, PluginConfigToLogic toLogic, ExtendedCurrentAdministrator currentAdministrator) {
        this.adminConfig = adminConfig;
        this.toLogic = toLogic;
        this.currentAdministrator = currentAdministrator;
    }

    @Override
    public AdminappPage page() {
        return AdminappPage.ADMIN_DETAIL;
    }

    @Override
    public Optional<Settings> getSettings() {
        // The builder runs only when configuration is present, and it runs again on every call, so
        // changes to the current administrator show up in the next result.
        return adminConfig.map(this::createAdminDetailSettings);
    }

    private AdminDetailSettings createAdminDetailSettings(AdministratorsManagement config) {
        // Hands ProfileItems the detail-page rows together with isModifiable and the plugin
        // converter; the resulting list becomes the generic profile item settings.
        List<UserProfileItemDetails> profileItems = ProfileItems.asProfileItemDetails(config.getRowsOnAdminDetailPage(), UserProfileItemConfig::isModifiable, toLogic);
        return AdminDetailSettings.builder()
                .adminProfileItems(UserProfileItemSettings.createGeneric(profileItems))
                .availableRoles(getAssignableRoleCombinations(config))
                .lockReasons(config.getLockReasons())
                .superAdminRole(config.getSuperAdminRole())
                .enforceRoleCombinations(config.isEnforceRoleCombinations())
                .build();
    }

    private List<String> getAssignableRoleCombinations(AdministratorsManagement config) {
        // The pepar role set is parsed once here rather than inside the predicate, so it is not
        // rebuilt for every candidate combination.
        Set<Role> peparRoles = peparRolesFromConfig(config);
        // Keeps the configured order; Stream.toList returns an unmodifiable list.
        return config.getAssignableRoleCombinations().stream()
                                                     .filter(rolesAdminHasPrivilegeFor(peparRoles))
                                                     .toList();
    }

    private Predicate<String> rolesAdminHasPrivilegeFor(Set<Role> peparRoles) {
        return assignableRole -> {
            // A combination that contains at least one pepar role is offered only if the current
            // administrator has privilege escalation; a combination with none of them is always
            // offered. For example, with pepar roles {R1}, a combination including R1 is dropped
            // for an administrator without escalation.
            if (RoleCombination.roleCombination(assignableRole).containsAtLeastOne(peparRoles)) {
                return currentAdministrator.hasPrivilegeEscalation();
            } else {
                return true;
            }
        };
    }

    /**
     * Converts the configured pepar role values into Role objects with RolesUtil, for the
     * containsAtLeastOne check above.
     */
    private static Set<Role> peparRolesFromConfig(AdministratorsManagement config) {
        return RolesUtil.rolesFrom(config.getPeparRoles());
    }
}
