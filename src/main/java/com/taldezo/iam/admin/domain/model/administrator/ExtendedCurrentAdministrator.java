package com.taldezo.iam.admin.domain.model.administrator;

import com.taldezo.iam.admin.api.domain.model.administrator.CurrentAdministrator;
import com.taldezo.iam.admin.domain.model.administrator.permissions.AdministratorPermissions;

/** Represents the administrator who has invoked the current operation. Performing permission checks. */
public interface ExtendedCurrentAdministrator extends CurrentAdministrator {

    /** Obtains a {@link AdministratorPermissions} instance for this administrator. */
    AdministratorPermissions permissions();

    /**
     * Checks if administrator can manage administrator with given role. Takes into account conflicting roles, if any is
     * defined.
     */
    boolean hasPermissionFor(Administrator admin);

    /** Checks if the administrator has privileges to access escalated features. */
    boolean hasPrivilegeEscalation();

}
