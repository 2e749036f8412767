/*
 * Builds, once per request, the AdminUserStoreConfig that picks the user stores the admin
 * application uses for the current caller. With no UsersConfiguration it returns a config built
 * with no stores set. Otherwise it reads the caller's roles from the optional authentee and asks
 * the users configuration for the repository settings that match those roles.
 */
package com.taldezo.iam.admin.infrastructure.factory.prot;

import com.taldezo.iam.admin.application.configuration.AdminUserStoreConfig;
import com.taldezo.iam.admin.application.configuration.users.UserRepositoryConfiguration;
import com.taldezo.iam.admin.application.configuration.users.UsersConfiguration;
import com.taldezo.iam.common.api.domain.model.authentication.Authentee;
import com.taldezo.iam.common.api.domain.model.role.Role;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import jakarta.inject.Named;
import jakarta.inject.Provider;

import java.util.Collections;
import java.util.Optional;
import java.util.Set;

public class AdminUserStoreConfigModule extends PrivateModule {

    @Provides
    @RequestScoped
    @Exposed
    AdminUserStoreConfig provide(@Named("authentee") Provider<Optional<Authentee>> authentee,
            Optional<UsersConfiguration> usersConfiguration) {

        if (usersConfiguration.isEmpty()) {
            return AdminUserStoreConfig.builder().build();
        }

        // A request with no authentee counts as having no roles, so the role-based lookup still
        // runs, with an empty set.
        Set<Role> adminRoles = authentee.get()
                .map(Authentee::roles)
                .orElse(Collections.emptySet());

        UserRepositoryConfiguration stores =
                usersConfiguration.get().getUserRepositorySettings(adminRoles);

        // The counting store is the configured store whatever the caller's roles; the other three
        // stores come from the role-specific settings.
        return AdminUserStoreConfig.builder()
                .countingUserStore(usersConfiguration.get().getConfiguredUserStore())
                .roleSpecificUserStore(stores.getUserStore())
                .userListDetailLoader(stores.getUserListDetailLoader())
                .identityChangingUserStore(stores.getIdentityChangingUserStore()).build();
    }

    @Override
    public void configure() {
    }

}
