/*
 * Assembles the request-scoped settings service of the admin app from configuration, the request's
 * permissions and collaborators that are resolved lazily. The provider method fills a builder:
 * permissions are computed right away, a set of settings providers comes from
 * getSettingsProviders, and most other collaborators are handed over as Guice Providers for the
 * service to resolve when it needs them. Settings providers built from configuration sections that
 * may be null receive them as Optional, and the user list settings are added only when a users
 * configuration exists.
 */
package com.taldezo.iam.admin.app.infrastructure.factory.prot;

import com.taldezo.iam.admin.api.domain.service.user.ManagedUserRepository;
import com.taldezo.iam.admin.application.configuration.Adminapp;
import com.taldezo.iam.admin.application.configuration.users.UsersConfiguration;
import com.taldezo.iam.admin.application.service.SettingsProvider;
import com.taldezo.iam.admin.application.service.accountlink.AccountLinkService;
import com.taldezo.iam.admin.application.service.authmethod.AuthenticationMethodService;
import com.taldezo.iam.admin.application.service.permission.AdminappPermissionsService;
import com.taldezo.iam.admin.application.service.settings.AdminappSettingsService;
import com.taldezo.iam.admin.application.service.settings.TokenControllerSettingsBuilder;
import com.taldezo.iam.admin.application.service.settings.provider.LogviewerSettingsProvider;
import com.taldezo.iam.admin.application.service.settings.provider.MaintenanceMessageDetailSettingsProvider;
import com.taldezo.iam.admin.application.service.settings.provider.MaintenanceMessageListSettingsProvider;
import com.taldezo.iam.admin.application.service.settings.provider.TokenManagerSettingsProvider;
import com.taldezo.iam.admin.application.service.settings.provider.UserListSettingsProvider;
import com.taldezo.iam.admin.application.service.user.OAuth2AdminService;
import com.taldezo.iam.admin.domain.model.administrator.ExtendedCurrentAdministrator;
import com.taldezo.iam.admin.domain.model.user.UserSpecificSettings;
import com.taldezo.iam.admin.domain.service.access.AdminappAccessController;
import com.taldezo.iam.admin.infrastructure.service.settings.provider.AdminDetailSettingsProvider;
import com.taldezo.iam.admin.infrastructure.service.settings.provider.AdminListSettingsProvider;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.common.api.domain.model.store.user.IdentityChangingUserStore;
import com.taldezo.iam.common.application.query.QuerySettings;
import com.taldezo.iam.common.domain.model.user.profileitems.UserProfileItems;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import jakarta.inject.Provider;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

public class AdminappSettingsServiceModule extends PrivateModule {

    /**
     * Request scoped, so one settings service is built per HTTP request and reused by everything
     * injected during that request.
     */
    @Provides
    @RequestScoped
    @Exposed
    AdminappSettingsService provide(Adminapp adminapp,
            Optional<UsersConfiguration> usersConfiguration,
            Provider<UserSpecificSettings> userSpecificSettings,
            AdminappPermissionsService permissionService,
            Provider<ManagedUserRepository> userRepository,
            Provider<QuerySettings> querySettings,
            Provider<AuthenticationMethodService> authMethodService,
            Provider<Optional<IdentityChangingUserStore>> identityChangingUserStore,
            Provider<TokenControllerSettingsBuilder> tokenControllerSettingsBuilder,
            Provider<Optional<AccountLinkService>> accountLinkService,
            Provider<UserProfileItems> profileItems,
            Provider<AdminappAccessController> accessController,
            Provider<OAuth2AdminService> oAuth2AdminService,
            ExtendedCurrentAdministrator currentAdministrator,
            PluginConfigToLogic toLogic) {
        return AdminappSettingsService.builder()
                .permissions(permissionService.getPermissions())
                .settingsProviders(getSettingsProviders(adminapp, usersConfiguration, querySettings, profileItems, currentAdministrator, toLogic))
                .usersConfiguration(usersConfiguration)
                .userSpecificSettings(userSpecificSettings)
                .userRepository(userRepository)
                .identityChangingUserStore(identityChangingUserStore)
                .profileItems(profileItems)
                .authMethodService(authMethodService)
                .accountLinkService(accountLinkService)
                .tokenControllerSettingsBuilder(tokenControllerSettingsBuilder)
                .usernamePrefill(usersConfiguration.flatMap(UsersConfiguration::getUsernamePrefill).map(toLogic::getLogic))
                .accessController(accessController)
                .userTrailLogRepositoryConfig(adminapp.getUserTrailLogRepositoryConfig())
                .currentAdministrator(currentAdministrator).build();
    }

    /**
     * Builds a new unordered HashSet of settings providers on each call.
     */
    private Set<SettingsProvider> getSettingsProviders(Adminapp adminapp,
            Optional<UsersConfiguration> usersConfiguration,
            Provider<QuerySettings> querySettings,
            Provider<UserProfileItems> profileItems,
            ExtendedCurrentAdministrator currentAdministrator,
            PluginConfigToLogic toLogic) {
        Set<SettingsProvider> providers = new HashSet<>();
        // querySettings and profileItems are resolved inside this method only here, so without a
        // users configuration they are not looked up for the set.
        if (usersConfiguration.isPresent()) {
            providers.add(userListSettings(usersConfiguration.get(), querySettings.get(), profileItems.get()));
        }
        providers.add(maintenanceMessageListSettings(adminapp));
        providers.add(maintenanceMessageDetailsSettings(adminapp));
        providers.add(logviewerSettings(adminapp));
        providers.add(adminListSettings(adminapp, toLogic));
        providers.add(adminDetailSettings(adminapp, currentAdministrator, toLogic));
        providers.add(tokenManagerSettings(adminapp));
        return providers;
    }

    private static SettingsProvider userListSettings(UsersConfiguration usersConfiguration,
            QuerySettings querySettings,
            UserProfileItems profileItems) {
        return new UserListSettingsProvider(usersConfiguration, profileItems, querySettings);
    }

    private static SettingsProvider maintenanceMessageListSettings(Adminapp adminapp) {
        // The maintenance message configuration may be null; the list and detail settings
        // providers both receive it wrapped in Optional.
        return new MaintenanceMessageListSettingsProvider(Optional.ofNullable(adminapp.getMaintenanceMessageConfiguration()));
    }

    private static SettingsProvider maintenanceMessageDetailsSettings(Adminapp adminapp) {
        return new MaintenanceMessageDetailSettingsProvider(Optional.ofNullable(adminapp.getMaintenanceMessageConfiguration()));
    }

    private static SettingsProvider logviewerSettings(Adminapp adminapp) {
        // An empty Optional when no log viewer is configured.
        return new LogviewerSettingsProvider(Optional.ofNullable(adminapp.getLogViewer()));
    }

    private static SettingsProvider adminListSettings(Adminapp adminapp, PluginConfigToLogic toLogic) {
        // getAdministratorsConfiguration() must not be null; only its administrators-management
        // part may be missing.
        return new AdminListSettingsProvider(Optional.ofNullable(adminapp.getAdministratorsConfiguration().getAdministratorsManagement()), toLogic);
    }

    private static SettingsProvider adminDetailSettings(Adminapp adminapp,
            ExtendedCurrentAdministrator currentAdministrator,
            PluginConfigToLogic toLogic) {
        // Same optional administrators-management section as the list settings, plus the current
        // administrator.
        return new AdminDetailSettingsProvider(Optional.ofNullable(adminapp.getAdministratorsConfiguration().getAdministratorsManagement()),
                toLogic, currentAdministrator);
    }

    /**
     * Reads the users configuration from Adminapp directly, not from the injected Optional. The
     * token list always ends up non-null: when the users configuration is absent, or
     * getAuthenticationTokens returns null (map then yields an empty Optional), orElseGet supplies
     * an empty list.
     */
    private static SettingsProvider tokenManagerSettings(Adminapp adminapp) {
        return new TokenManagerSettingsProvider(adminapp.getTokensConfiguration(),
                adminapp.getUsersConfiguration()
                        .map(UsersConfiguration::getAuthenticationTokens)
                        .orElseGet(Collections::emptyList));
    }

    @Override
    protected void configure() {
    }
}
