/*
 * Publishes the mTAN token page's permissions, mixing the token controller's capability flags with
 * the administrator's allowed actions. Each entry is a named flag on the shared page builder. When
 * no mTAN controller is configured, nothing is added.
 */
package com.taldezo.iam.admin.application.service.permission.token;

import com.taldezo.iam.admin.application.configuration.mtan.MtanTokenController;
import com.taldezo.iam.admin.application.service.permission.PagePermissions.PagePermissionsBuilder;
import com.taldezo.iam.admin.domain.model.administrator.permissions.Actions;
import com.taldezo.iam.admin.domain.service.access.AdminappAccessController;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.experimental.FieldDefaults;

import java.util.Optional;

@AllArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE)
public class MtanTokenPermissions implements TokenPermissionProvider {

  /**
   * Only its presence is checked; when it is empty, applyPermissions adds no entries.
   */
  Optional<MtanTokenController> credentialController;
  AdminappAccessController accessController;

  @Override
  public void applyPermissions(PagePermissionsBuilder page) {
    if (credentialController.isPresent()) {
      MtanTokenController cc = credentialController.get();
      // Computed once and shared by the six field and save entries below. It also lets test SMS
      // and otpCode through even without viewToken. Example: an editable controller plus the
      // editToken right gives true for both, provided test SMS is enabled.
      boolean editable = cc.isEditable() && accessController.isActionAllowed(Actions.editToken);
      // Delete, order and cancel-order depend only on access rights, not on cc.isEditable. So a
      // non-editable controller can still allow deletion. The IAK letter entry also needs
      // immediate generation support on the controller.
      page.permission("assignMtanToken", editable)
          .permission("saveMtanToken", editable)
          .permission("mtanPhoneNumber", editable)
          .permission("mtanFlash", editable)
          .permission("mtanDesignation", editable)
          .permission("addMtanToken", editable)
          .permission("deleteMtanToken", accessController.isActionAllowed(Actions.deleteToken))
          .permission(
              "generateMtanIakLetter",
              cc.isImmediateIakLetterGenerationSupported()
                  && accessController.isActionAllowed(Actions.generateTokenIak))
          .permission(
              "orderMtanIakLetter", accessController.isActionAllowed(Actions.orderNewToken))
          .permission(
              "cancelMtanIakLetterOrder", accessController.isActionAllowed(Actions.unorderNewToken))
          .permission(
              "sendMtanTestSms",
              (editable || accessController.isActionAllowed(Actions.viewToken))
                  && cc.isTestSmsEnabled())
          .permission(
              "otpCode",
              (editable || accessController.isActionAllowed(Actions.viewToken))
                  && cc.isTestSmsEnabled());
    }
  }
}
