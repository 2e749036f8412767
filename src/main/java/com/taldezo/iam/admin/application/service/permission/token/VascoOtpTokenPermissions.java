/*
 * Sets VASCO OTP device permissions when a VASCO OTP controller config is present. Every entry
 * depends only on the administrator's allowed actions, never on the config's contents. Editing,
 * assigning, synchronizing, navigating and the device form fields all hinge on the editToken
 * right. Enabling, disabling, letter ordering and cancelling each map to their own action.
 */
package com.taldezo.iam.admin.application.service.permission.token;

import com.taldezo.iam.admin.application.configuration.vasco.VascoOtpTokenControllerConfig;
import com.taldezo.iam.admin.application.service.permission.PagePermissions.PagePermissionsBuilder;
import com.taldezo.iam.admin.domain.model.administrator.permissions.Actions;
import com.taldezo.iam.admin.domain.service.access.AdminappAccessController;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.experimental.FieldDefaults;

import java.util.Optional;

@AllArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE)
public class VascoOtpTokenPermissions implements TokenPermissionProvider {

  /**
   * Only its presence is checked; the lambda below never reads the config.
   */
  Optional<VascoOtpTokenControllerConfig> tokenController;
  AdminappAccessController accessController;

  @Override
  public void applyPermissions(PagePermissionsBuilder page) {

    // Thirteen entries, from saveVascoOtpDevice through previousVascoOtpDevice, all take the
    // editToken result, so they are always equal. orderVascoOtpLetter and
    // sendVascoOtpLetterDirectly share orderNewToken. allowed is called once per entry, so the
    // access controller is asked for editToken thirteen times on each call.
    tokenController.ifPresent(
        tc ->
            page.permission("saveVascoOtpDevice", allowed(Actions.editToken))
                .permission("synchronizeVascoOtpDevice", allowed(Actions.editToken))
                .permission("assignVascoOtpDevice", allowed(Actions.editToken))
                .permission("unassignVascoOtpDevice", allowed(Actions.editToken))
                .permission("firstOtp", allowed(Actions.editToken))
                .permission("secondOtp", allowed(Actions.editToken))
                .permission("availableDevices", allowed(Actions.editToken))
                .permission("additionalInformation", allowed(Actions.editToken))
                .permission("comment", allowed(Actions.editToken))
                .permission("valid-from", allowed(Actions.editToken))
                .permission("valid-to", allowed(Actions.editToken))
                .permission("nextVascoOtpDevice", allowed(Actions.editToken))
                .permission("previousVascoOtpDevice", allowed(Actions.editToken))
                .permission("enableVascoOtpDevice", allowed(Actions.activateToken))
                .permission("disableVascoOtpDevice", allowed(Actions.deactivateToken))
                .permission("orderVascoOtpLetter", allowed(Actions.orderNewToken))
                .permission("sendVascoOtpLetterDirectly", allowed(Actions.orderNewToken))
                .permission("cancelVascoOtpLetterOrder", allowed(Actions.unorderNewToken)));
  }

  /**
   * Shared shortcut so every entry asks the same access controller.
   */
  private boolean allowed(Actions action) {
    return accessController.isActionAllowed(action);
  }
}
