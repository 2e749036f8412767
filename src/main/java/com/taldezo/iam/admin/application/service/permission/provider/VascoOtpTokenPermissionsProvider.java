/*
 * Builds the permissions of one token-detail page from the access controller and an optional
 * tokens configuration, mapping each page control name to a single administrator action.
 */
package com.taldezo.iam.admin.application.service.permission.provider;

import com.taldezo.iam.admin.application.configuration.tokens.TokensConfiguration;
import com.taldezo.iam.admin.application.service.permission.PagePermissions;
import com.taldezo.iam.admin.application.service.permission.PagePermissions.DefaultPermission;
import com.taldezo.iam.admin.application.service.permission.PagePermissionsProvider;
import com.taldezo.iam.admin.application.system.AdminappPage;
import com.taldezo.iam.admin.domain.model.administrator.permissions.Actions;
import com.taldezo.iam.admin.domain.service.access.AdminappAccessController;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Optional;

import lombok.AllArgsConstructor;

@AllArgsConstructor
@SuppressFBWarnings(justification = "generated code")
public class VascoOtpTokenPermissionsProvider implements PagePermissionsProvider {

	private AdminappAccessController accessController;
	/**
	 * Empty when tokens are not configured, which makes the page inaccessible.
	 */
	private Optional<TokensConfiguration> config;

	@Override
	public AdminappPage page() {
		return AdminappPage.VASCO_DETAIL;
	}

	@Override
	public boolean applicableInRecoveryMode() {
		return false;
	}

	/**
	 * Access needs both a configuration and viewToken. The per-control entries are added even when
	 * the page is inaccessible, each still following its own action. For example, an administrator
	 * without viewToken but with deleteToken gets accessible false, a READ default and the delete
	 * entry true. The links to assignees and user details follow listUsers and viewUser.
	 */
	@Override
	public PagePermissions getPagePermissions() {
		boolean accessible = config.isPresent() && allowed(Actions.viewToken);
		return PagePermissions.builder()
				.accessible(accessible)
				.defaultPermission(accessible ? DefaultPermission.WRITE : DefaultPermission.READ)
				.permission("deleteVascoOtpDevice", allowed(Actions.deleteToken))
				.permission("saveVascoOtpDevice", allowed(Actions.editToken))
				.permission("synchronizeVascoOtpDevice", allowed(Actions.editToken))
				.permission("enableVascoOtpDevice", allowed(Actions.activateToken))
				.permission("disableVascoOtpDevice", allowed(Actions.deactivateToken))
				.permission("viewAssignees", allowed(Actions.listUsers))
				.permission("viewUserDetails", allowed(Actions.viewUser))
				.build();
	}

	private boolean allowed(Actions action) {
		return accessController.isActionAllowed(action);
	}
}
