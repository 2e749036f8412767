/*
 * Holds yes/no flags for the actions and fields of a user detail page, as a PagePermission. Lombok
 * generates accessors, equals/hashCode, a builder and both constructors, so any flag not set
 * through them stays false, apart from the fixed page-size flag.
 */
package com.taldezo.iam.admin.application.service.permission;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class UserDetailPermissions implements PagePermission {

	private boolean editProfile;
	private boolean cancelEditProfile;
	private boolean selectRoles;
	private boolean validity;
	private boolean lockUser;
	private boolean lockReason;
	private boolean unlockUser;
	private boolean activeAuthMethod;
	private boolean additionalActive;
	private boolean saveActiveAuthMethod;
	private boolean removeActiveAuthMethod;
	private boolean newAuthMethod;
	private boolean addNewAuthMethod;
	private boolean migrateToAuthMethod;
	private boolean migrateToAuthMethodUntil;
	private boolean saveAuthMethodMigration;
	private boolean removeAuthMethodMigration;
	private boolean showUserInLogs;
	private boolean viewUserLogs;
	/**
	 * Being final and initialized, Lombok gives it only a getter and leaves it out of the builder
	 * and the all-args constructor, so it reads true in every instance.
	 */
	private final boolean changeUserActivitiesPageSize = true;
	private boolean editUsername;
	private boolean deleteUser;
	private boolean reloadUser;
	private boolean viewToken;
	private boolean viewUser;
	private boolean deleteToken;
	private boolean unlinkAccount;
}
