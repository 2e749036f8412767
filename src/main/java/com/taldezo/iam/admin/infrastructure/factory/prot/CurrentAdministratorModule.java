/*
 * Provides the administrator for the current call as both ExtendedCurrentAdministrator and
 * CurrentAdministrator. The administrator is created by the factory from the named authentee. When
 * no authentee is present, a placeholder with no permissions, no roles and the name <unknown> is
 * used instead. Neither provider is scoped, so each injection builds the administrator again.
 */
package com.taldezo.iam.admin.infrastructure.factory.prot;

import com.taldezo.iam.admin.api.domain.model.administrator.CurrentAdministrator;
import com.taldezo.iam.admin.application.service.administrator.CurrentAdministratorFactory;
import com.taldezo.iam.admin.domain.model.administrator.Administrator;
import com.taldezo.iam.admin.domain.model.administrator.ExtendedCurrentAdministrator;
import com.taldezo.iam.admin.domain.model.administrator.permissions.AdministratorPermissions;
import com.taldezo.iam.common.api.domain.model.authentication.Authentee;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import jakarta.inject.Named;
import jakarta.inject.Provider;

import java.util.List;
import java.util.Optional;

public class CurrentAdministratorModule extends PrivateModule {

    @Provides
    @Exposed
    ExtendedCurrentAdministrator administrator(
            Provider<CurrentAdministratorFactory> factory,
            @Named("authentee")
            Optional<Authentee> authentee
    ) {
        // Without an authentee the factory is never instantiated, because it is reached only
        // through its Provider.
        if (authentee.isEmpty()) {
            return new InvalidExtendedCurrentAdministrator();
        }
        // create receives the Optional itself, which is known to be present at this point.
        return factory.get().create(authentee);
    }

    @Provides
    @Exposed
    CurrentAdministrator currentAdministrator(ExtendedCurrentAdministrator admin) {
        // The same instance is offered under the narrower interface, but a fresh one is created
        // for each injection because the other provider is unscoped.
        return admin;
    }


    @Override
    protected void configure() {
        // The factory binding stays private; it is used only through the provider above.
        bind(CurrentAdministratorFactory.class);
    }


    /**
     * Placeholder for a missing authentee: every permission check answers false, permissions are
     * none, roles are empty and context data lookups are always empty.
     */
    private static class InvalidExtendedCurrentAdministrator implements ExtendedCurrentAdministrator {
        @Override
        public AdministratorPermissions permissions() {
            return AdministratorPermissions.none();
        }

        @Override
        public boolean hasPermissionFor(Administrator administrator) {
            return false;
        }

        @Override
        public boolean hasPrivilegeEscalation() {
            return false;
        }

        public boolean hasAnyRoleOf(Iterable<String> roles) {
            return false;
        }

        @Override
        public String getName() {
            return "<unknown>";
        }

        @Override
        public String getProvidedName() {
            return "<unknown>";
        }

        @Override
        public List<String> getRoles() {
            return List.of();
        }

        @Override
        public Optional<Object> contextData(String key) {
            return Optional.empty();
        }
    }
}
