/*
 * Reads, inserts, updates and deletes administrator accounts kept in the user store bound under
 * ADMIN_USER_STORE, and turns each stored user into an Administrator. Every read ends in
 * toAdministrator, which combines the stored user with context data, roles and password operations
 * from the injected factories, and with the superadmin role from the settings. Insert and delete
 * need optional store capabilities, so they adapt the store first. Update calls the base store
 * directly. The nested builders pass their collected values unchanged to the constructors, so any
 * value left unset reaches the repository as null.
 */
package com.taldezo.iam.admin.application.service.administrator;

import com.taldezo.iam.admin.domain.model.administrator.Administrator;
import com.taldezo.iam.base.api.domain.model.exception.ServiceConfigurationException;
import com.taldezo.iam.base.api.domain.model.store.query.Query;
import com.taldezo.iam.base.misc.adapt.Adapter;
import com.taldezo.iam.common.api.domain.model.role.Role;
import com.taldezo.iam.common.api.domain.model.store.user.DeletingUserStore;
import com.taldezo.iam.common.api.domain.model.store.user.InsertingUserStore;
import com.taldezo.iam.common.api.domain.model.store.user.UserStore;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.common.application.service.password.PasswordOperationsFactory;
import com.taldezo.iam.common.application.service.role.RolesFactory;
import com.taldezo.iam.common.domain.model.contextdata.ContextDataFactory;
import com.taldezo.iam.common.domain.model.identity.DefaultStringIdentity;
import com.taldezo.iam.core.misc.impl.persistency.AuthUserBeanImpl;
import com.taldezo.iam.core.misc.persistency.AuthUserBean;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

public class AdministratorRepository {

    /**
     * Single backing store for every operation; nothing is cached here, so each read goes back to
     * the store.
     */
    private final UserStore userStore;
    private final ContextDataFactory contextDataFactory;
    private final RolesFactory rolesFactory;
    private final PasswordOperationsFactory passwordOperationsFactory;

    /**
     * Only the superadmin role is taken from these settings, and every Administrator built here
     * receives it.
     */
    private final AdministratorRepositorySettings settings;

    @Inject
    public AdministratorRepository(
            @Named("ADMIN_USER_STORE") UserStore userStore,
            ContextDataFactory contextDataFactory,
            RolesFactory rolesFactory,
            PasswordOperationsFactory passwordOperationsFactory,
            AdministratorRepositorySettings settings) {
        this.userStore = userStore;
        this.contextDataFactory = contextDataFactory;
        this.rolesFactory = rolesFactory;
        this.passwordOperationsFactory = passwordOperationsFactory;
        this.settings = settings;
    }

    /**
     * Delegates with the store's unfiltered query, so every administrator in the store is loaded.
     */
    public List<Administrator> getAll() {
        return getAll(userStore.find());
    }

    public List<Administrator> getAll(Query<PersistentUser> query) {
        // Only the identity column of the matched users is selected. Each full record is then
        // loaded again through getById, so n matches cost one query plus n identity lookups.
        List<String> ids = query.select(userStore.schema().identity().selector()).list();
        return ids.stream().map(this::getById).collect(Collectors.toList());
    }

    public Administrator getById(String id) {
        // Unlike findById, this takes no Optional, so what happens for an unknown id is left to
        // the store's getByIdentity.
        return toAdministrator(userStore.getByIdentity(id));
    }

    public Optional<Administrator> findById(String id) {
        // An unknown id gives an empty Optional, and nothing is converted.
        return toAdministrator(userStore.findByIdentity(id));
    }

    public Administrator insert(Administrator administrator) {
        // Inserting is an optional store capability. The plain store is adapted to
        // InsertingUserStore, and checkPresent unwraps the result, with a message naming the
        // required type if the store can't be adapted.
        InsertingUserStore insertingUserStore = ServiceConfigurationException.checkPresent(
                Adapter.adapt(userStore).ifPossibleTo(InsertingUserStore.class),
                "Inserting a user requires a User Store of type " + InsertingUserStore.class.getName());
        insertingUserStore.insert(administrator.getPersistentUser());
        // The same instance that was passed in is returned; nothing from the store is read back.
        return administrator;
    }

    public Administrator update(Administrator administrator) {
        // Unlike insert and delete, updating needs no adaptation because the base UserStore offers
        // it.
        userStore.update(administrator.getPersistentUser());
        return administrator;
    }

    public void delete(String id) {
        // Same adaptation pattern as insert, but for the DeletingUserStore capability.
        DeletingUserStore deletingUserStore = ServiceConfigurationException.checkPresent(
                Adapter.adapt(userStore).ifPossibleTo(DeletingUserStore.class),
                "Deleting a user requires a User Store of type " + DeletingUserStore.class.getName());
        deletingUserStore.delete(id);
    }

    private Optional<Administrator> toAdministrator(Optional<PersistentUser> user) {
        return user.map(this::toAdministrator);
    }

    /**
     * Public so callers holding a PersistentUser can build an Administrator without a second
     * lookup.
     */
    public Administrator toAdministrator(PersistentUser user) {
        // The user is converted once, and the same bean feeds the Administrator, its roles and its
        // password operations, so all three see one consistent view.
        AuthUserBean authUser = AuthUserBeanImpl.convert(user);

        // The identity is built from the user's name and typed to Administrator, while lookups
        // here go by the store's identity field.
        return new Administrator(
                authUser,
                contextDataFactory.fromPersistency(user.getContextData()),
                rolesFactory.forUser(authUser),
                passwordOperationsFactory.passwordOperations(authUser),
                settings.superadminRole(),
                DefaultStringIdentity.identity(user.getName(), Administrator.class));
    }

    @SuppressFBWarnings(justification = "generated code")
    public static AdministratorRepositoryBuilder builder() {
        return new AdministratorRepositoryBuilder();
    }

    /**
     * Immutable holder for repository configuration, with value equality on its single field.
     */
    public static final class AdministratorRepositorySettings {
        private final Role superadminRole;

        @SuppressFBWarnings(justification = "generated code")
        public static AdministratorRepositorySettingsBuilder builder() {
            return new AdministratorRepositorySettingsBuilder();
        }

        @SuppressFBWarnings(justification = "generated code")
        public Role superadminRole() {
            return superadminRole;
        }

        @Override
        @SuppressFBWarnings(justification = "generated code")
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            // The pattern match binds other only when o is a settings instance, so null or foreign
            // types return false before any field is read.
            if (!(o instanceof AdministratorRepositorySettings other)) {
                return false;
            }
            Object thisSuperadminRole = superadminRole;
            Object otherSuperadminRole = other.superadminRole;
            // A null role equals only another null role; otherwise the role's own equals decides.
            if (thisSuperadminRole == null ? otherSuperadminRole != null
                    : !thisSuperadminRole.equals(otherSuperadminRole)) {
                return false;
            }
            return true;
        }

        @Override
        @SuppressFBWarnings(justification = "generated code")
        public int hashCode() {
            final int prime = 59;
            int result = 1;
            Object role = superadminRole;
            // A null role hashes as 43 in place of its hashCode. For example, 1 × 59 + 43 gives
            // 102.
            result = result * prime + (role == null ? 43 : role.hashCode());
            return result;
        }

        @Override
        @SuppressFBWarnings(justification = "generated code")
        public String toString() {
            return "AdministratorRepository.AdministratorRepositorySettings(superadminRole=" + superadminRole() + ")";
        }

        @SuppressFBWarnings(justification = "generated code")
        public AdministratorRepositorySettings(Role superadminRole) {
            this.superadminRole = superadminRole;
        }

        /**
         * Mutable builder. build may be called more than once, and each call yields a new settings
         * object with the current role.
         */
        @SuppressFBWarnings(justification = "generated code")
        public static class AdministratorRepositorySettingsBuilder {
            @SuppressFBWarnings(justification = "generated code")
            private Role superadminRole;

            @SuppressFBWarnings(justification = "generated code")
            AdministratorRepositorySettingsBuilder() {
            }

            @SuppressFBWarnings(justification = "generated code")
            public AdministratorRepositorySettingsBuilder superadminRole(Role superadminRole) {
                this.superadminRole = superadminRole;
                return this;
            }

            @SuppressFBWarnings(justification = "generated code")
            public AdministratorRepositorySettings build() {
                return new AdministratorRepositorySettings(superadminRole);
            }

            @Override
            @SuppressFBWarnings(justification = "generated code")
            public String toString() {
                return "AdministratorRepository.AdministratorRepositorySettings.AdministratorRepositorySettingsBuilder(superadminRole="
                        + superadminRole + ")";
            }
        }
    }

    /**
     * Builds the repository without injection. Setters can be called in any order, and any setter
     * that is skipped leaves that dependency null.
     */
    @SuppressFBWarnings(justification = "generated code")
    public static class AdministratorRepositoryBuilder {

        @SuppressFBWarnings(justification = "generated code")
        private UserStore userStore;
        @SuppressFBWarnings(justification = "generated code")
        private ContextDataFactory contextDataFactory;
        @SuppressFBWarnings(justification = "generated code")
        private RolesFactory rolesFactory;
        @SuppressFBWarnings(justification = "generated code")
        private PasswordOperationsFactory passwordOperationsFactory;
        @SuppressFBWarnings(justification = "generated code")
        private AdministratorRepositorySettings settings;

        @SuppressFBWarnings(justification = "generated code")
        AdministratorRepositoryBuilder() {
        }

        @SuppressFBWarnings(justification = "generated code")
        public AdministratorRepositoryBuilder userStore(UserStore userStore) {
            this.userStore = userStore;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public AdministratorRepositoryBuilder contextDataFactory(ContextDataFactory contextDataFactory) {
            this.contextDataFactory = contextDataFactory;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public AdministratorRepositoryBuilder rolesFactory(RolesFactory rolesFactory) {
            this.rolesFactory = rolesFactory;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public AdministratorRepositoryBuilder passwordOperationsFactory(PasswordOperationsFactory passwordOperationsFactory) {
            this.passwordOperationsFactory = passwordOperationsFactory;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public AdministratorRepositoryBuilder settings(AdministratorRepositorySettings settings) {
            this.settings = settings;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public AdministratorRepository build() {
            return new AdministratorRepository(userStore, contextDataFactory, rolesFactory, passwordOperationsFactory,
                    settings);
        }

        @Override
        @SuppressFBWarnings(justification = "generated code")
        public String toString() {
            return "AdministratorRepository.AdministratorRepositoryBuilder(userStore=" + userStore
                    + ", contextDataFactory=" + contextDataFactory + ", rolesFactory=" + rolesFactory
                    + ", passwordOperationsFactory=" + passwordOperationsFactory + ", settings=" + settings + ")";
        }
    }
}
