/*
 * Builds the settings for the administrator list page, which hold only the profile item columns
 * shown in that list. It takes them from the optional administrators-management configuration and
 * converts them with the plugin converter and the modifiable flag. When no configuration is
 * present, it yields no settings.
 */
package com.taldezo.iam.admin.infrastructure.service.settings.provider;

import com.taldezo.iam.admin.application.configuration.administrators.AdministratorsManagement;
import com.taldezo.iam.admin.application.service.SettingsProvider;
import com.taldezo.iam.admin.application.service.settings.AdminListSettings;
import com.taldezo.iam.admin.application.service.settings.Settings;
import com.taldezo.iam.admin.application.service.settings.UserProfileItemSettings;
import com.taldezo.iam.admin.application.system.AdminappPage;
import com.taldezo.iam.admin.infrastructure.service.ProfileItems;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.common.application.configuration.userprofile.UserProfileItemConfig;
import com.taldezo.iam.common.domain.model.user.profileitems.UserProfileItemDetails;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.List;
import java.util.Optional;

public class AdminListSettingsProvider implements SettingsProvider {

    /**
     * An empty Optional here makes getSettings return an empty Optional.
     */
    private final Optional<AdministratorsManagement> adminConfig;
    private final PluginConfigToLogic toLogic;

    @SuppressFBWarnings(justification = "generated code")
    public AdminListSettingsProvider(Optional<AdministratorsManagement> adminConfig, PluginConfigToLogic toLogic) {
        this.adminConfig = adminConfig;
        this.toLogic = toLogic;
    }

    @Override
    public AdminappPage page() {
        return AdminappPage.ADMIN_LIST;
    }

    @Override
    public Optional<Settings> getSettings() {
        // The settings are rebuilt from the configuration on each call, and only when it is
        // present.
        return adminConfig.map(this::createAdminListSettings);
    }

    private AdminListSettings createAdminListSettings(AdministratorsManagement config) {
        // Uses the columns configured for the list rather than the detail-page rows, with the same
        // conversion the detail page uses.
        List<UserProfileItemDetails> profileItems = ProfileItems.asProfileItemDetails(config.getColumnsInAdminList(), UserProfileItemConfig::isModifiable, toLogic);
        return AdminListSettings.builder()
                                .adminProfileItems(UserProfileItemSettings.createGeneric(profileItems))
                                .build();
    }
}
