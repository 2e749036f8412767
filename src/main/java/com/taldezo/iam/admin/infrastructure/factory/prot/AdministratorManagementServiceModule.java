/*
 * Wires the request-scoped AdministratorManagementService and its collaborators from the
 * AdministratorsManagement section of the administrators configuration. Almost every provider
 * reads that section: the admin user store named ADMIN_USER_STORE, the super-admin role, the
 * assignable role combinations, password generation and hashing, lock reasons, and the profile
 * items for the admin list and detail page. Only AdministratorManagementService is exposed. Every
 * other binding stays private to this module, including a separately named lock service for admin
 * accounts.
 */
package com.taldezo.iam.admin.infrastructure.factory.prot;

import com.taldezo.iam.admin.application.configuration.administrators.AdministratorsConfiguration;
import com.taldezo.iam.admin.application.configuration.administrators.AdministratorsManagement;
import com.taldezo.iam.admin.application.service.administrator.AdministratorManagementService;
import com.taldezo.iam.admin.application.service.administrator.AdministratorRepository;
import com.taldezo.iam.admin.application.service.user.validation.UsernameFormatValidator;
import com.taldezo.iam.admin.application.service.user.validation.UsernameUniquenessValidator;
import com.taldezo.iam.admin.domain.model.administrator.permissions.Actions;
import com.taldezo.iam.admin.domain.model.contextdata.AdminContextDataFactory;
import com.taldezo.iam.admin.domain.service.access.AdminappAccessController;
import com.taldezo.iam.admin.infrastructure.service.ProfileItems;
import com.taldezo.iam.base.api.domain.model.exception.ServiceConfigurationException;
import com.taldezo.iam.base.api.domain.model.validation.Validator;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.common.api.domain.model.role.Role;
import com.taldezo.iam.common.api.domain.model.store.user.UserStore;
import com.taldezo.iam.common.application.configuration.userprofile.UserProfileItemConfig;
import com.taldezo.iam.common.application.service.password.PasswordOperationsFactory;
import com.taldezo.iam.common.application.service.role.RolesFactory;
import com.taldezo.iam.common.domain.model.contextdata.ContextDataAccessController;
import com.taldezo.iam.common.domain.model.contextdata.ContextDataFactory;
import com.taldezo.iam.common.domain.model.contextdata.ContextDataValidator;
import com.taldezo.iam.common.domain.model.event.UserEventFactory;
import com.taldezo.iam.common.domain.model.locking.LockReasons;
import com.taldezo.iam.common.domain.model.role.RoleCombination;
import com.taldezo.iam.common.domain.model.user.Lockable;
import com.taldezo.iam.common.domain.model.user.LockableImpl;
import com.taldezo.iam.common.domain.model.user.profileitems.UserProfileItemDetails;
import com.taldezo.iam.common.domain.model.user.profileitems.UserProfileItems;
import com.taldezo.iam.common.domain.service.adapt.PersistentUserAdapter;
import com.taldezo.iam.common.domain.service.token.UserSessionTokenService;
import com.taldezo.iam.common.domain.service.user.UserLockService;
import com.taldezo.iam.common.domain.service.user.UserLockServiceImpl;
import com.taldezo.iam.common.infrastructure.adapt.PersistentUserAdapterImpl;
import com.taldezo.iam.core.domain.model.validation.MultiValidator;
import com.taldezo.iam.log.api.signing.SigningLogger;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import jakarta.inject.Named;
import jakarta.inject.Provider;

import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public final class AdministratorManagementServiceModule extends PrivateModule {

    @Override
    protected void configure() {
        // Request scope gives one service per HTTP request. The providers below have no scope, so
        // Guice calls them again for each injection.
        bind(AdministratorManagementService.class)
                .in(RequestScoped.class);
        expose(AdministratorManagementService.class);
    }

    @Provides
    AdministratorsManagement provideAdministratorsManagement(AdministratorsConfiguration adminsConfig) {
        // A missing management section goes to ServiceConfigurationException.checkNotNull with
        // this message. The providers that take AdministratorsManagement depend on this binding.
        return ServiceConfigurationException.checkNotNull(adminsConfig.getAdministratorsManagement(),
                "No administrators management available.");
    }

    @Provides
    RolesFactory provideRolesFactory(AdministratorsManagement config,
            SigningLogger signingLogger) {
        // Each configured assignable combination is converted with
        // RoleCombination::roleCombination. Collecting into a Set merges entries that are equal.
        Set<RoleCombination> combinations = config.getAssignableRoleCombinations().stream()
                .map(RoleCombination::roleCombination)
                .collect(Collectors.toSet());
        return new RolesFactory(Optional.empty(), Optional.of(combinations), signingLogger);
    }

    @Provides
    AdministratorRepository.AdministratorRepositorySettings provideRepositorySettings(
            AdministratorsManagement config) {
        // The super-admin role string is parsed here and again in provideSettings, so both
        // settings objects are built from the same configured value.
        return new AdministratorRepository.AdministratorRepositorySettings(
                Role.parseRole(config.getSuperAdminRole()));
    }

    @Provides
    AdministratorRepository provideRepository(@Named("ADMIN_USER_STORE") UserStore userStore,
            RolesFactory rolesFactory,
            PasswordOperationsFactory passwordOperationsFactory,
            ContextDataFactory contextDataFactory,
            AdministratorRepository.AdministratorRepositorySettings settings) {
        // Every argument comes from a provider in this module. The repository therefore uses the
        // admin store, the admin context data factory and the combination-based roles factory, not
        // the managed-user bindings.
        return new AdministratorRepository(userStore,
                contextDataFactory, rolesFactory,
                passwordOperationsFactory, settings);
    }

    @Provides
    ContextDataFactory provideContextDataFactory(AdministratorsManagement config,
            ContextDataAccessController accessController,
            PluginConfigToLogic toLogic) {
        // The factory gets both the admin profile-item definitions and the permission-based access
        // controller provided below.
        return new AdminContextDataFactory(profileItems(config, toLogic),
                accessController);
    }

    /**
     * Builds the list-column items and the detail-page row items from configuration, passing
     * UserProfileItemConfig::isModifiable as the modifiability test. Each provider that needs the
     * items calls this again, so no instance is shared.
     */
    private UserProfileItems profileItems(AdministratorsManagement config,
            PluginConfigToLogic toLogic) {
        return new UserProfileItems(
                ProfileItems.asProfileItemDetails(config.getColumnsInAdminList(),
                        UserProfileItemConfig::isModifiable,
                        toLogic),
                ProfileItems.asProfileItemDetails(config.getRowsOnAdminDetailPage(),
                        UserProfileItemConfig::isModifiable,
                        toLogic));
    }

    @Provides
    AdministratorManagementService.AdministratorManagementServiceSettings provideSettings(
            AdministratorsManagement config) {
        // The settings bundle the parsed super-admin role, the configured lock reasons wrapped in
        // LockReasons, and the flag for enforcing role combinations.
        return new AdministratorManagementService.AdministratorManagementServiceSettings(
                Role.parseRole(config.getSuperAdminRole()),
                new LockReasons(config.getLockReasons()),
                config.isEnforceRoleCombinations());
    }

    @Provides
    ContextDataValidator
            provideContextDataValidator(AdministratorsManagement config, PluginConfigToLogic toLogic) {
        // Only the names of the items reported as required reach the validator. When no item is
        // required, the set is empty.
        Set<String> requiredProfileItems = profileItems(config, toLogic).getRequiredProfileItems().stream()
                .map(UserProfileItemDetails::getName)
                .collect(Collectors.toSet());
        return new ContextDataValidator(requiredProfileItems);
    }

    @Provides
    PasswordOperationsFactory providePasswordOperationsFactory(AdministratorsManagement config) {
        // Password generation and hashing both come from the administrators configuration, so
        // admin passwords are handled apart from managed users.
        return new PasswordOperationsFactory(config.getPasswordGenerator(),
                config.getPasswordHashFunction());
    }

    @Provides
    @Named("UserLockServiceForAdminUsers")
    UserLockService provideLockService(@Named("ADMIN_USER_STORE") UserStore userStore,
            SigningLogger signingLogger,
            UserEventFactory eventFactory,
            Provider<UserSessionTokenService> userSessionTokenService) {
        // This lock service is for administrator accounts and differs from the exposed
        // managed-user UserLockService. It uses ADMIN_USER_STORE and adapts users through
        // LockableImpl instead of AdminLockable.
        PersistentUserAdapter<Lockable> adapter = PersistentUserAdapterImpl.create(LockableImpl.class);
        return new UserLockServiceImpl(userStore, adapter, signingLogger, eventFactory, userSessionTokenService);
    }

    @Provides
    ContextDataAccessController provideContextDataAccessController(AdminappAccessController accessController) {
        // Both checks ignore the key, so the answer is the same for every context-data key. A key
        // is visible when the caller may view or list administrators, and editable when the caller
        // may edit or create them. For example, a caller allowed only listAdministrators sees
        // every key but can edit none.
        return new ContextDataAccessController() {
            @Override
            public boolean isVisible(String key) {
                return accessController.isActionAllowed(Actions.viewAdministrator) ||
                        accessController.isActionAllowed(Actions.listAdministrators);
            }

            @Override
            public boolean isEditable(String key) {
                return accessController.isActionAllowed(Actions.editAdministrator) ||
                        accessController.isActionAllowed(Actions.createAdministrator);
            }
        };
    }

    @Provides
    @Named("ADMIN_USER_STORE")
    UserStore provideUserStore(AdministratorsManagement config) {
        // The repository, the admin lock service and the username validator all use this store. It
        // is not exposed, so other modules cannot inject it under this name.
        return config.getAdminUserStore();
    }

    @Provides
    Validator<String> provideUsernameValidator(@Named("ADMIN_USER_STORE") UserStore userStore) {
        // Joins a format check with a uniqueness check, and the uniqueness check runs against the
        // admin user store.
        return MultiValidator.withValidators(new UsernameFormatValidator(),
                new UsernameUniquenessValidator(userStore));
    }

}
