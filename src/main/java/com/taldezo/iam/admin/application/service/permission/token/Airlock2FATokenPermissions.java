/*
 * Adds token-specific control permissions to a page builder supplied by the caller, grouped into
 * account, device, hardware token and activation letter controls. Nothing is added when the token
 * controller configuration is absent, so the page then carries none of these keys. Each key's
 * value is the access controller's answer for one action at call time.
 */
package com.taldezo.iam.admin.application.service.permission.token;

import com.taldezo.iam.admin.application.configuration.airlock2fa.Airlock2FATokenControllerConfig;
import com.taldezo.iam.admin.application.service.permission.PagePermissions.PagePermissionsBuilder;
import com.taldezo.iam.admin.domain.model.administrator.permissions.Actions;
import com.taldezo.iam.admin.domain.service.access.AdminappAccessController;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Optional;

import lombok.AllArgsConstructor;

@SuppressFBWarnings(justification = "generated code")
@AllArgsConstructor
public class Airlock2FATokenPermissions implements TokenPermissionProvider {

	private Optional<Airlock2FATokenControllerConfig> tokenController;
	private AdminappAccessController accessController;

	@Override
	public void applyPermissions(PagePermissionsBuilder page) {
		if (tokenController.isPresent()) {
			addAccountPermissions(page);
			addDevicePermissions(page);
			addHardwareTokenPermissions(page);
			addActivationLetterPermissions(page);
		}
	}

	/**
	 * Locking maps to deactivateToken and unlocking to activateToken, while deleting the account
	 * needs deleteToken.
	 */
	private void addAccountPermissions(PagePermissionsBuilder page) {
		page
				.permission("lockAirlock2FAAccount", accessController.isActionAllowed(Actions.deactivateToken))
				.permission("unlockAirlock2FAAccount", accessController.isActionAllowed(Actions.activateToken))
				.permission("deleteAirlock2FAAccount", accessController.isActionAllowed(Actions.deleteToken));
	}

	/**
	 * Unassigning or archiving a hardware device and unenrolling an app device all require
	 * deleteToken.
	 */
	private void addDevicePermissions(PagePermissionsBuilder page) {
		page.permission("unassignAirlock2FAHardwareDevice", accessController.isActionAllowed(Actions.deleteToken));
		page.permission("archiveAirlock2FAHardwareDevice", accessController.isActionAllowed(Actions.deleteToken));
		page.permission("unenrollAirlock2FAAppDevice", accessController.isActionAllowed(Actions.deleteToken));
	}

	/**
	 * Assigning, listing available tokens, synchronizing with either passcode and creating a
	 * shipment letter all require editToken.
	 */
	private void addHardwareTokenPermissions(PagePermissionsBuilder page) {
		page.permission("assignAirlock2FAToken", accessController.isActionAllowed(Actions.editToken));
		page.permission("availableTokens", accessController.isActionAllowed(Actions.editToken));
		page.permission("synchronizeAirlock2FAHardwareToken", accessController.isActionAllowed(Actions.editToken));
		page.permission("synchronizeAirlock2FAHardwareTokenPasscode1", accessController.isActionAllowed(Actions.editToken));
		page.permission("synchronizeAirlock2FAHardwareTokenPasscode2", accessController.isActionAllowed(Actions.editToken));
		page.permission("createAirlock2FAShipmentLetter", accessController.isActionAllowed(Actions.editToken));
	}

	/**
	 * Each letter action has its own right. Creating needs generateTokenIak and deleting needs
	 * deleteToken. Ordering and cancelling an order need orderNewToken and unorderNewToken.
	 * Showing the short activation code needs its dedicated activation-secret view action.
	 */
	private void addActivationLetterPermissions(PagePermissionsBuilder page) {
		page.permission("createAirlock2FAActivationLetter", accessController.isActionAllowed(Actions.generateTokenIak));
		page.permission("deleteAirlock2FAActivationLetter", accessController.isActionAllowed(Actions.deleteToken));
		page.permission("createAirlock2FAActivationLetterOrder", accessController.isActionAllowed(Actions.orderNewToken));
		page.permission("deleteAirlock2FAActivationLetterOrder", accessController.isActionAllowed(Actions.unorderNewToken));
		page.permission("airlock2FAActivationCodeShort", accessController.isActionAllowed(Actions.viewAirlock2FAActivationSecret));
	}
}
