/*
 * Holds one flag for each of the ten administrator-management actions and maps an Actions value to
 * the flag that governs it. none() and all() give the two extreme grants. AdministratorPermissions
 * queries hasPermissionFor through the ValidateActionPermission interface.
 */
package com.taldezo.iam.admin.domain.model.administrator.permissions;

import lombok.Builder;

@Builder
public record AdministratorManagementPermissions( boolean list, boolean view, boolean edit, boolean create,
                                                  boolean delete, boolean lock, boolean unlock, boolean deletePassword,
                                                  boolean changePassword, boolean generatePassword ) implements ValidateActionPermission {
	/**
	 * No flag is set on the builder, so every field keeps the boolean default of false.
	 */
	public static AdministratorManagementPermissions none() {
		return AdministratorManagementPermissions.builder().build();
	}

	public static AdministratorManagementPermissions all() {
		return new AdministratorManagementPermissions( true, true, true, true, true, true, true, true, true, true );
	}

	@Override
	public boolean hasPermissionFor( Actions action ) {
		return switch ( action ) {
			case listAdministrators -> list();
			case viewAdministrator -> view();
			case editAdministrator -> edit();
			case deleteAdministrator -> delete();
			case lockAdministrator -> lock();
			case unlockAdministrator -> unlock();
			case deleteAdministratorPassword -> deletePassword();
			case changeAdministratorPassword -> changePassword();
			case generateAdministratorPassword -> generatePassword();
			case createAdministrator -> create();
			// Any action outside the ten administrator actions is denied here; editConfig, for
			// example, returns false even from all().
			default -> false;
		};
	}

}
