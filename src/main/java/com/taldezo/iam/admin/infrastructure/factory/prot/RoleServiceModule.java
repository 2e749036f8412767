/*
 * Builds the request-scoped RoleService against the managed user store. Inside this private
 * module, the named MANAGED_USERS_STORE is rebound as a plain UserStore. The configured available
 * roles are parsed into a list that backs a RolesValidator, and only the service is exposed.
 */
package com.taldezo.iam.admin.infrastructure.factory.prot;

import com.taldezo.iam.admin.application.service.role.RoleService;
import com.taldezo.iam.admin.domain.model.user.UserSpecificSettings;
import com.taldezo.iam.common.api.domain.model.role.Role;
import com.taldezo.iam.common.api.domain.model.store.user.UserStore;
import com.taldezo.iam.common.domain.model.role.RolesValidator;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import jakarta.inject.Named;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;

public class RoleServiceModule extends PrivateModule {

    @Provides
    UserStore provideUserStore(@Named("MANAGED_USERS_STORE") UserStore userStore) {
        return userStore;
    }

    @Provides
    List<Role> provideAvailableRoles(UserSpecificSettings userSpecificSettings) {
        // Each configured role string is parsed in order, and toList returns an unmodifiable list.
        return userSpecificSettings.getAvailableUserRoles().stream().map(Role::parseRole).toList();
    }

    @Provides
    RolesValidator validator(List<Role> availableRoles) {
        // Copying into a HashSet drops duplicate roles. The second Optional is left empty.
        return new RolesValidator(Optional.of(new HashSet<>(availableRoles)),
                                  Optional.empty());
    }

    @Override
    protected void configure() {
        bind(RoleService.class).in(RequestScoped.class);
        expose(RoleService.class);
    }
}
