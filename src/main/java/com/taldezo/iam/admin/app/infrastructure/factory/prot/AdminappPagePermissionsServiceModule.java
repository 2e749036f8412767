/*
 * Assembles, for Guice, the service that decides page permissions in the admin app, and exposes
 * only that service from this private module. The provider method passes the recovery-mode flag
 * and a set of page permission providers built by getSettingsProviders. That method creates each
 * provider through a small factory method, which wraps configuration sections that may be null in
 * Optional. The user list, user detail and bulk change providers are added only when a users
 * configuration is present; every other provider is always added.
 */
package com.taldezo.iam.admin.app.infrastructure.factory.prot;

import com.taldezo.iam.admin.application.configuration.Adminapp;
import com.taldezo.iam.admin.application.configuration.logviewer.LogViewer;
import com.taldezo.iam.admin.application.configuration.users.UsersConfiguration;
import com.taldezo.iam.admin.application.service.permission.AdminappPagePermissionsService;
import com.taldezo.iam.admin.application.service.permission.PagePermissionsProvider;
import com.taldezo.iam.admin.application.service.permission.provider.AdminDetailPermissionsProvider;
import com.taldezo.iam.admin.application.service.permission.provider.AdminListPermissionsProvider;
import com.taldezo.iam.admin.application.service.permission.provider.AdminPasswordChangePermissionsProvider;
import com.taldezo.iam.admin.application.service.permission.provider.DocumentationPermissionsProvider;
import com.taldezo.iam.admin.application.service.permission.provider.LicensePermissionsProvider;
import com.taldezo.iam.admin.application.service.permission.provider.LogsPermissionsProvider;
import com.taldezo.iam.admin.application.service.permission.provider.MaintenanceMessageDetailPermissionsProvider;
import com.taldezo.iam.admin.application.service.permission.provider.MaintenanceMessageListPermissionsProvider;
import com.taldezo.iam.admin.application.service.permission.provider.OldConfigEditorPermissionsProvider;
import com.taldezo.iam.admin.application.service.permission.provider.ServiceContainerPermissionsProvider;
import com.taldezo.iam.admin.application.service.permission.provider.TechClientDetailPermissionsProvider;
import com.taldezo.iam.admin.application.service.permission.provider.TechClientListPermissionsProvider;
import com.taldezo.iam.admin.application.service.permission.provider.TokenListPermissionsProvider;
import com.taldezo.iam.admin.application.service.permission.provider.UserBulkChangePermissionsProvider;
import com.taldezo.iam.admin.application.service.permission.provider.UserDetailPermissionsProvider;
import com.taldezo.iam.admin.application.service.permission.provider.UserListPermissionsProvider;
import com.taldezo.iam.admin.application.service.permission.provider.VascoOtpTokenPermissionsProvider;
import com.taldezo.iam.admin.application.service.permission.token.TokenPermissions;
import com.taldezo.iam.admin.domain.model.administrator.ExtendedCurrentAdministrator;
import com.taldezo.iam.admin.domain.model.user.UserSpecificSettings;
import com.taldezo.iam.admin.domain.service.access.AdminappAccessController;
import com.taldezo.iam.common.api.domain.model.store.user.UserStore;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import jakarta.inject.Named;
import jakarta.inject.Provider;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

public class AdminappPagePermissionsServiceModule extends PrivateModule {

    /**
     * No scope annotation, so Guice runs this method again for each injection and builds a new
     * service with a new provider set each time. The user settings, user store and token
     * permissions come as Providers because getSettingsProviders calls get() on them only inside
     * the users-configuration branch, so those bindings are never resolved when that branch is
     * skipped.
     */
    @Provides
    @Exposed
    AdminappPagePermissionsService provide(
            Adminapp adminapp,
            Provider<UserSpecificSettings> userSpecificSettings,
            AdminappAccessController accessController,
            @Named("MANAGED_USERS_STORE") Provider<UserStore> userStore,
            Provider<TokenPermissions> tokenPermissions,
            ExtendedCurrentAdministrator currentAdministrator) {
        // The recovery-mode flag is read once here and stays fixed for the lifetime of the
        // returned service.
        return new AdminappPagePermissionsService(adminapp.isInRecoveryMode(),
                getSettingsProviders(adminapp, userSpecificSettings, accessController, userStore, tokenPermissions, currentAdministrator));
    }

    /**
     * Receives the same arguments as the provider method, with the user store already unwrapped
     * from its "MANAGED_USERS_STORE" qualifier.
     */
    private Set<PagePermissionsProvider> getSettingsProviders(
            Adminapp adminapp,
            Provider<UserSpecificSettings> userSpecificSettings,
            AdminappAccessController accessController,
            Provider<UserStore> userStore,
            Provider<TokenPermissions> tokenPermissions,
            ExtendedCurrentAdministrator currentAdministrator) {
        // A new HashSet on each call; it keeps no insertion order, so the order of the add calls
        // below gives the providers no ordering.
        Set<PagePermissionsProvider> providers = new HashSet<>();
        providers.add(adminList(accessController, adminapp));
        providers.add(adminDetail(currentAdministrator));
        providers.add(oldConfigEditor(accessController));
        providers.add(documentation(accessController));
        providers.add(license(accessController));
        // getUsersConfiguration returns an Optional and is called again for each use below, not
        // kept in a local variable.
        if (adminapp.getUsersConfiguration().isPresent()) {
            // userStore.get() resolves the store bound under "MANAGED_USERS_STORE" only at this
            // point.
            providers.add(userList(accessController, adminapp.getUsersConfiguration().get(), userStore.get()));
            // The log viewer may be null here, so it is wrapped; the user detail provider gets an
            // empty Optional when no log viewer is configured.
            providers.add(userDetail(accessController, userSpecificSettings.get(), tokenPermissions.get(), Optional.ofNullable(adminapp.getLogViewer())));
            providers.add(userBulkChange(accessController, adminapp.getUsersConfiguration().get()));
        }
        // The providers from here on are added whether or not a users configuration exists.
        providers.add(tokenList(accessController, adminapp));
        providers.add(vascoOtpToken(accessController, adminapp));
        providers.add(maintenanceMessageList(accessController, adminapp));
        providers.add(maintenanceMessageDetail(accessController, adminapp));
        providers.add(logs(accessController, adminapp));
        providers.add(serviceContainer(accessController, adminapp));
        providers.add(adminPasswordChange(accessController, adminapp));
        providers.add(techClientList(accessController, adminapp));
        providers.add(techClientDetail(accessController, adminapp));

        return providers;
    }

    /**
     * getAdministratorsConfiguration() is dereferenced directly and must not be null; only its
     * administrators-management part is treated as optional.
     */
    private PagePermissionsProvider adminList(AdminappAccessController accessController, Adminapp adminapp) {
        return new AdminListPermissionsProvider(accessController, Optional.ofNullable(adminapp.getAdministratorsConfiguration().getAdministratorsManagement()));
    }

    private PagePermissionsProvider adminDetail(ExtendedCurrentAdministrator currentAdministrator) {
        // The lambda returns the same injected administrator on every call rather than looking it
        // up again.
        return new AdminDetailPermissionsProvider(() -> currentAdministrator);
    }

    private PagePermissionsProvider oldConfigEditor(AdminappAccessController accessController) {
        return new OldConfigEditorPermissionsProvider(accessController);
    }

    private PagePermissionsProvider documentation(AdminappAccessController accessController) {
        return new DocumentationPermissionsProvider(accessController);
    }

    private PagePermissionsProvider license(AdminappAccessController accessController) {
        return new LicensePermissionsProvider(accessController);
    }

    private PagePermissionsProvider userList(AdminappAccessController accessController, UsersConfiguration usersConfiguration, UserStore userStore) {
        return new UserListPermissionsProvider(accessController, usersConfiguration, userStore);
    }

    private PagePermissionsProvider userDetail(AdminappAccessController accessController,
            UserSpecificSettings userSpecificSettings,
            TokenPermissions tokenPermissions,
            Optional<LogViewer> logViewer) {
        return new UserDetailPermissionsProvider(accessController, userSpecificSettings,
                tokenPermissions, logViewer);
    }

    private PagePermissionsProvider userBulkChange(AdminappAccessController accessController, UsersConfiguration usersConfiguration) {
        return new UserBulkChangePermissionsProvider(accessController, usersConfiguration);
    }

    /**
     * Receives the tokens configuration exactly as returned, without an Optional wrapper.
     */
    private PagePermissionsProvider tokenList(AdminappAccessController accessController, Adminapp adminapp) {
        return new TokenListPermissionsProvider(accessController, adminapp.getTokensConfiguration());
    }

    private PagePermissionsProvider vascoOtpToken(AdminappAccessController accessController, Adminapp adminapp) {
        // Receives the same tokens configuration as the token list provider.
        return new VascoOtpTokenPermissionsProvider(accessController, adminapp.getTokensConfiguration());
    }

    private PagePermissionsProvider maintenanceMessageList(AdminappAccessController accessController, Adminapp adminapp) {
        // The maintenance message configuration may be null; the list and detail providers both
        // get it wrapped in Optional.
        return new MaintenanceMessageListPermissionsProvider(accessController, Optional.ofNullable(adminapp.getMaintenanceMessageConfiguration()));
    }

    private PagePermissionsProvider maintenanceMessageDetail(AdminappAccessController accessController, Adminapp adminapp) {
        return new MaintenanceMessageDetailPermissionsProvider(accessController, Optional.ofNullable(adminapp.getMaintenanceMessageConfiguration()));
    }

    private PagePermissionsProvider logs(AdminappAccessController accessController, Adminapp adminapp) {
        // An empty Optional here when no log viewer is configured.
        return new LogsPermissionsProvider(accessController, Optional.ofNullable(adminapp.getLogViewer()));
    }

    private PagePermissionsProvider serviceContainer(AdminappAccessController accessController, Adminapp adminapp) {
        // The shared secret may be null and is passed as an empty Optional in that case.
        return new ServiceContainerPermissionsProvider(accessController,
                Optional.ofNullable(adminapp.getServiceContainerSharedSecret()));
    }

    private PagePermissionsProvider adminPasswordChange(AdminappAccessController accessController, Adminapp adminapp) {
        // Gets the whole administrators configuration, not an Optional, so it relies on that
        // configuration being non-null.
        return new AdminPasswordChangePermissionsProvider(accessController,
                adminapp.getAdministratorsConfiguration());
    }

    private PagePermissionsProvider techClientList(AdminappAccessController accessController, Adminapp adminapp) {
        // The list and detail providers both receive the technical clients value exactly as
        // Adminapp returns it.
        return new TechClientListPermissionsProvider(accessController, adminapp.getTechnicalClients());
    }

    private PagePermissionsProvider techClientDetail(AdminappAccessController accessController, Adminapp adminapp) {
        return new TechClientDetailPermissionsProvider(accessController, adminapp.getTechnicalClients());
    }

    @Override
    protected void configure() {
    }
}
