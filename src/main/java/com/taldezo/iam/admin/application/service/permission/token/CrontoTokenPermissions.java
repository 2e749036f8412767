/*
 * Adds device and activation letter permissions for this token type to a caller's page builder,
 * but only when its credential controller is configured; otherwise the builder is left unchanged.
 * Each key's value is the access controller's answer for one action.
 */
package com.taldezo.iam.admin.application.service.permission.token;

import com.taldezo.iam.admin.application.configuration.cronto.CrontoTokenController;
import com.taldezo.iam.admin.application.service.permission.PagePermissions.PagePermissionsBuilder;
import com.taldezo.iam.admin.domain.model.administrator.permissions.Actions;
import com.taldezo.iam.admin.domain.service.access.AdminappAccessController;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Optional;

import lombok.AllArgsConstructor;

@SuppressFBWarnings(justification = "generated code")
@AllArgsConstructor
public class CrontoTokenPermissions implements TokenPermissionProvider {

	private Optional<CrontoTokenController> credentialController;
	private AdminappAccessController accessController;

	@Override
	public void applyPermissions(PagePermissionsBuilder page) {
		if (credentialController.isPresent()) {
			addDevicePermissions(page);
			addLetterPermissions(page);
		}
	}

	/**
	 * Enabling and disabling follow activateToken and deactivateToken, the push notification
	 * toggles follow editToken, and deletion follows deleteToken.
	 */
	private void addDevicePermissions(PagePermissionsBuilder page) {
		page.permission("enableCrontoDevice", allowed(Actions.activateToken))
				.permission("disableCrontoDevice", allowed(Actions.deactivateToken))
				.permission("allowPushNotificationsForCrontoDevice", allowed(Actions.editToken))
				.permission("disallowPushNotificationsForCrontoDevice", allowed(Actions.editToken))
				.permission("deleteCrontoDevice", allowed(Actions.deleteToken));
	}

	/**
	 * editToken is read once and shared by the letter form fields and the save and cancel
	 * controls. Deleting and unordering a letter both need unorderNewToken, whereas deleting the
	 * account needs deleteToken. Viewing the activation secret has its own action.
	 */
	private void addLetterPermissions(PagePermissionsBuilder page) {
		boolean editable = allowed(Actions.editToken);
		page.permission("orderCrontoActivationLetter", allowed(Actions.orderNewToken))
				.permission("deleteCrontoAccount", allowed(Actions.deleteToken))
				.permission("crontoLetterValidFromTo-from", editable)
				.permission("crontoLetterValidFromTo-to", editable)
				.permission("crontoLetterAllowedNumberOfActivations", editable)
				.permission("crontoLetterPlatform", editable)
				.permission("saveCrontoActivationLetter", editable)
				.permission("cancelCrontoActivationLetter", editable)
				.permission("deleteCrontoActivationLetter", allowed(Actions.unorderNewToken))
				.permission("unorderCrontoActivationLetter", allowed(Actions.unorderNewToken))
				.permission("viewCrontoActivationSecret", accessController.isActionAllowed(Actions.viewCrontoActivationSecret));
	}

	private boolean allowed(Actions action) {
		return accessController.isActionAllowed(action);
	}

}
