/*
 * Sets password management permissions when a password token controller is configured. Each
 * permission combines an administrator action right with, for some entries, a capability of the
 * controller. Setting, generating and resetting passwords can each be switched off by the
 * controller independently of the administrator's rights.
 */
package com.taldezo.iam.admin.application.service.permission.token;

import com.taldezo.iam.admin.application.configuration.password.PasswordTokenController;
import com.taldezo.iam.admin.application.service.permission.PagePermissions.PagePermissionsBuilder;
import com.taldezo.iam.admin.domain.model.administrator.permissions.Actions;
import com.taldezo.iam.admin.domain.service.access.AdminappAccessController;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.experimental.FieldDefaults;

import java.util.Optional;

@AllArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE)
public class PasswordTokenPermissions implements TokenPermissionProvider {

  Optional<PasswordTokenController> credentialController;
  AdminappAccessController accessController;

  @Override
  public void applyPermissions(PagePermissionsBuilder page) {
    if (credentialController.isPresent()) {
      PasswordTokenController cc = credentialController.get();

      // Reused for the setPassword, newPassword and passwordConfirmation entries. The set-password
      // form fields are therefore shown or hidden together. It requires the generatePassword right
      // as well as the controller's consent.
      boolean canSetPassword =
          accessController.isActionAllowed(Actions.generatePassword)
              && cc.mayAdminSetPassword();
      // generatePassword also uses the generatePassword right but pairs it with
      // isPasswordGenerationEnabled instead. Example: the right is held, generation is disabled
      // and admin setting is allowed. Then generatePassword is false and setPassword is true.
      // resetPasswordValidity is tied to the unlockUser right.
      page.permission(
              "generatePassword",
              accessController.isActionAllowed(Actions.generatePassword)
                  && cc.isPasswordGenerationEnabled())
          .permission("setPassword", canSetPassword)
          .permission("newPassword", canSetPassword)
          .permission("passwordConfirmation", canSetPassword)
          .permission("deletePassword", accessController.isActionAllowed(Actions.deletePassword))
          .permission(
              "resetPassword",
              accessController.isActionAllowed(Actions.triggerPasswordReset)
                  && cc.hasPasswordResetSelfService())
          .permission("orderPassword", accessController.isActionAllowed(Actions.orderPassword))
          .permission(
              "cancelPasswordOrder", accessController.isActionAllowed(Actions.unorderPassword))
          .permission("resetPasswordValidity", accessController.isActionAllowed(Actions.unlockUser));
    }
  }
}
