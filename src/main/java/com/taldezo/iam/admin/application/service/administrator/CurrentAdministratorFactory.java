/*
 * Builds the current administrator's view from an optional authenticated user, a fresh permission
 * set, and the PEPAR roles from configuration. Each permission flag is asked of the access
 * controller when create runs, so results reflect the controller's state at that call. When the
 * AdministratorsManagement configuration is absent, viewing is denied and the PEPAR role set is
 * empty.
 */
package com.taldezo.iam.admin.application.service.administrator;

import com.taldezo.iam.admin.application.configuration.administrators.AdministratorsManagement;
import com.taldezo.iam.admin.domain.model.administrator.CurrentAdministratorImpl;
import com.taldezo.iam.admin.domain.model.administrator.ExtendedCurrentAdministrator;
import com.taldezo.iam.admin.domain.model.administrator.PeparRoles;
import com.taldezo.iam.admin.domain.model.administrator.permissions.Actions;
import com.taldezo.iam.admin.domain.model.administrator.permissions.AdministratorManagementPermissions;
import com.taldezo.iam.admin.domain.model.administrator.permissions.AdministratorPermissions;
import com.taldezo.iam.admin.domain.service.access.AdminappAccessController;
import com.taldezo.iam.common.api.domain.model.authentication.Authentee;

import jakarta.inject.Inject;

import java.util.Optional;
import java.util.Set;

/**
 * Creates a {@link ExtendedCurrentAdministrator}
 */
public class CurrentAdministratorFactory {

    private final AdminappAccessController accessController;
    /**
     * Optional because the administrators management configuration may not be bound, and it
     * affects only the view permission and the PEPAR roles.
     */
    private final Optional<AdministratorsManagement> config;

    @Inject
    public CurrentAdministratorFactory(AdminappAccessController accessController, Optional<AdministratorsManagement> config) {
        this.accessController = accessController;
        this.config = config;
    }

    /**
     * The authentee may be empty, and permissions are computed regardless of whether anyone is
     * authenticated.
     */
    public ExtendedCurrentAdministrator create(Optional<Authentee> authentee) {
        return new CurrentAdministratorImpl(authentee, permissions(), peparRoles());
    }

    private AdministratorPermissions permissions() {
        return new AdministratorPermissions(administratorManagementPermissions());
    }

    private AdministratorManagementPermissions administratorManagementPermissions() {
        // The short-circuit means the view action is not even asked of the access controller when
        // there is no configuration, so view is false whatever the controller would answer.
        boolean view = config.isPresent() && hasPermissionFor(Actions.viewAdministrator);

        // All permissions except view depend only on the access controller, with one query per
        // action.
        return AdministratorManagementPermissions.builder()
                .list(hasPermissionFor(Actions.listAdministrators))
                .view(view)
                .edit(hasPermissionFor(Actions.editAdministrator))
                .delete(hasPermissionFor(Actions.deleteAdministrator))
                .lock(hasPermissionFor(Actions.lockAdministrator))
                .unlock(hasPermissionFor(Actions.unlockAdministrator))
                .deletePassword(hasPermissionFor(Actions.deleteAdministratorPassword))
                .generatePassword(hasPermissionFor(Actions.generateAdministratorPassword))
                .changePassword(hasPermissionFor(Actions.changeAdministratorPassword))
                .create(hasPermissionFor(Actions.createAdministrator))
                .build();
    }

    private boolean hasPermissionFor(Actions action) {
        return accessController.isActionAllowed(action);
    }

    private PeparRoles peparRoles() {
        // Without configuration an empty set is wrapped, so callers always receive a PeparRoles
        // object rather than an absent value.
        return PeparRoles.of(config
                .map(AdministratorsManagement::getPeparRoles)
                .orElse(Set.of()));
    }
}
