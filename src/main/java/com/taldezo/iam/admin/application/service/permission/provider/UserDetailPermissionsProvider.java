/*
 * Decides what an administrator may see and do on the user detail page by combining access
 * controller answers with per-user settings and log viewer availability. getPagePermissions sets
 * page access and a read or write default. Only for an accessible page does it then fill a
 * per-control UserDetailPermissions object and hand the same builder to the token permissions, so
 * their entries join the one result.
 */
package com.taldezo.iam.admin.application.service.permission.provider;

import com.taldezo.iam.admin.application.configuration.logviewer.LogViewer;
import com.taldezo.iam.admin.application.service.permission.PagePermissions;
import com.taldezo.iam.admin.application.service.permission.PagePermissions.DefaultPermission;
import com.taldezo.iam.admin.application.service.permission.PagePermissions.PagePermissionsBuilder;
import com.taldezo.iam.admin.application.service.permission.PagePermissionsProvider;
import com.taldezo.iam.admin.application.service.permission.UserDetailPermissions;
import com.taldezo.iam.admin.application.service.permission.token.TokenPermissions;
import com.taldezo.iam.admin.application.system.AdminappPage;
import com.taldezo.iam.admin.domain.model.administrator.permissions.Actions;
import com.taldezo.iam.admin.domain.model.user.UserSpecificSettings;
import com.taldezo.iam.admin.domain.service.access.AdminappAccessController;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Optional;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.experimental.FieldDefaults;

/**
 * User details and selected user config on global edit permission.
 */
@AllArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
@SuppressFBWarnings(justification = "generated code")
public final class UserDetailPermissionsProvider implements PagePermissionsProvider {

	AdminappAccessController accessController;
	UserSpecificSettings userSpecificSettings;
	TokenPermissions tokenPermissions;
	/**
	 * Empty when no log viewer is configured, which turns the show-in-logs control off.
	 */
	Optional<LogViewer> logViewer;

	@Override
	public AdminappPage page() {
		return AdminappPage.USER_DETAIL;
	}

	@Override
	public boolean applicableInRecoveryMode() {
		return false;
	}

	/**
	 * Access needs viewUser, and the WRITE default needs both editUser and an editable user
	 * setting. For example, with viewUser and editUser on a non-editable user, the page is
	 * accessible with a READ default: profile, username and delete controls come out false, while
	 * lock and token controls still follow their own actions.
	 */
	@Override
	public PagePermissions getPagePermissions() {
		boolean accessible = accessController.isActionAllowed(Actions.viewUser);
		boolean editable = accessController.isActionAllowed(Actions.editUser) && userSpecificSettings.isEditable();
		PagePermissionsBuilder builder = PagePermissions.builder()
				.accessible(accessible)
				.defaultPermission(editable ? DefaultPermission.WRITE : DefaultPermission.READ);
		// An inaccessible page carries only its access flag and READ default.
		if (accessible) {
			addDetailedPermissions(builder, editable);
		}
		return builder.build();
	}

	/**
	 * Profile, role and validity controls follow editable alone. Lock, unlock, view, reload and
	 * auth-method controls follow only their own action. Username edit, unlink and the deletions
	 * need both their action and editable.
	 */
	private void addDetailedPermissions(PagePermissionsBuilder builder, boolean editable) {
		boolean editTokenAllowed = isAllowed(Actions.editToken);
		UserDetailPermissions settings = UserDetailPermissions.builder()
				.editProfile(editable)
				.cancelEditProfile(editable)
				.selectRoles(editable)
				.validity(editable)
				.lockUser(isAllowed(Actions.lockUser))
				.lockReason(isAllowed(Actions.lockUser))
				.unlockUser(isAllowed(Actions.unlockUser))
				.activeAuthMethod(editTokenAllowed)
				.additionalActive(editTokenAllowed)
				.saveActiveAuthMethod(editTokenAllowed)
				.removeActiveAuthMethod(editTokenAllowed)
				.newAuthMethod(editTokenAllowed)
				.addNewAuthMethod(editTokenAllowed)
				.migrateToAuthMethod(editTokenAllowed)
				.migrateToAuthMethodUntil(editTokenAllowed)
				.saveAuthMethodMigration(editTokenAllowed)
				.removeAuthMethodMigration(editTokenAllowed)
				.showUserInLogs(isLogviewerAccessible())
				.unlinkAccount(isAllowed(Actions.deleteToken) && editable)
				.viewUserLogs(isAllowed(Actions.viewUserLogs))
				.editUsername(isAllowed(Actions.editUsername) && editable)
				.reloadUser(isAllowed(Actions.viewUser))
				.deleteUser(isAllowed(Actions.deleteUser) && editable)
				.viewToken(isAllowed(Actions.viewToken))
				.viewUser(isAllowed(Actions.viewUser))
				.deleteToken(isAllowed(Actions.deleteToken) && editable)
				.build();
		builder.pagePermissions(settings);
		tokenPermissions.applyTokenPermissions(builder);
	}

	private boolean isAllowed(Actions action) {
		return accessController.isActionAllowed(action);
	}

	/**
	 * True only when a log viewer exists, has at least one log file, and viewLog is allowed.
	 */
	private boolean isLogviewerAccessible() {
		return logViewer.isPresent() && !logViewer.get().getLogFiles().isEmpty() && isAllowed(Actions.viewLog);
	}
}
