/*
 * Checks whether an action is granted by asking each held ValidateActionPermission in turn. The
 * list holds only the management permissions at present. failIfNotGranted is the check that
 * callers run before an action.
 */
package com.taldezo.iam.admin.domain.model.administrator.permissions;

import com.taldezo.iam.common.domain.model.permission.PermissionViolationException;

import java.util.List;

public final class AdministratorPermissions {

	private final AdministratorManagementPermissions administrationManagement;
	/**
	 * The list is immutable and is built once from the constructor argument; a grant from any one
	 * entry is enough.
	 */
	private final List<ValidateActionPermission> validateActionPermission;

	public AdministratorPermissions( AdministratorManagementPermissions administrationManagement ) {
		this.administrationManagement = administrationManagement;
		this.validateActionPermission = List.of(
				administrationManagement
		);
	}

	public static AdministratorPermissions none() {
		return new AdministratorPermissions( AdministratorManagementPermissions.none() );
	}

	public static AdministratorPermissions all() {
		return new AdministratorPermissions( AdministratorManagementPermissions.all() );
	}

	public void failIfNotGranted( Actions action ) {

		// anyMatch stops at the first entry that grants the action; with an empty list it would
		// give false.
		boolean hasPermission = validateActionPermission.stream()
				.anyMatch( act -> act.hasPermissionFor( action ) );


		// The message comes from the action's readable form, so listAdministrators yields "no list
		// administrators permission".
		PermissionViolationException.checkTrue( hasPermission, "no " + action.toHumanReadable() + " permission" );
	}

	public AdministratorManagementPermissions administrationManagement() {
		return administrationManagement;
	}

}
