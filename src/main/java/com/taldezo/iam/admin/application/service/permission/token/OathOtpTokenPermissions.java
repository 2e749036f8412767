/*
 * Sets OATH OTP token and activation-letter permissions when an OATH OTP controller is configured.
 * The controller's settings are read once and passed to two helpers. One helper covers secret
 * viewing, deletion and counter handling; the other covers the letter. Most entries need an
 * administrator right from the access controller, and several also need a display or button flag
 * from the settings.
 */
package com.taldezo.iam.admin.application.service.permission.token;

import com.taldezo.iam.admin.application.configuration.oathotp.OathOtpTokenController;
import com.taldezo.iam.admin.application.service.permission.PagePermissions.PagePermissionsBuilder;
import com.taldezo.iam.admin.domain.model.administrator.permissions.Actions;
import com.taldezo.iam.admin.domain.service.access.AdminappAccessController;
import com.taldezo.iam.core.misc.impl.tokenverifier.oathotp.OathOtpSettings;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.experimental.FieldDefaults;

import java.util.Optional;

@AllArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE)
public class OathOtpTokenPermissions implements TokenPermissionProvider {

  Optional<OathOtpTokenController> credentialController;
  AdminappAccessController accessController;

  @Override
  public void applyPermissions(PagePermissionsBuilder page) {
    if (credentialController.isPresent()) {
      // Fetched once so both helpers work from the same settings object.
      OathOtpSettings oathOtpSettings = credentialController.get().getOathOtpSettings();
      addTokenPermissions(oathOtpSettings, page);
      addLetterPermissions(oathOtpSettings, page);
    }
  }

  /**
   * viewSecret needs only the viewOathOtpTokenSecret right. Each format view (QR code, Base32,
   * hex) also needs its own display flag. incrementCounter and synchronizeToken share one
   * condition: the editToken right plus the synchronize/increase-counter button setting.
   */
  private void addTokenPermissions(
      OathOtpSettings oathOtpSettings, PagePermissionsBuilder page) {
    page.permission("viewSecret", allowed(Actions.viewOathOtpTokenSecret))
        .permission(
            "viewOathOtpSecretAsQRCode",
            allowed(Actions.viewOathOtpTokenSecret) && oathOtpSettings.isShowSecretAsQrCode())
        .permission(
            "viewOathOtpSecretInBase32",
            allowed(Actions.viewOathOtpTokenSecret) && oathOtpSettings.isShowSecretInBase32())
        .permission(
            "viewOathOtpSecretInHex",
            allowed(Actions.viewOathOtpTokenSecret) && oathOtpSettings.isShowSecretInHex())
        .permission("deleteOathOtpToken", allowed(Actions.deleteToken))
        .permission(
            "incrementCounter",
            allowed(Actions.editToken) && oathOtpSettings.isSynchronizeIncreaseCounterButton())
        .permission(
            "synchronizeToken",
            allowed(Actions.editToken) && oathOtpSettings.isSynchronizeIncreaseCounterButton());
  }

  private void addLetterPermissions(
      OathOtpSettings oathOtpSettings, PagePermissionsBuilder page) {
    // The letter view depends only on the showLetterAttributes setting, with no access check.
    // Ordering and unordering depend only on rights.
    page.permission("viewOathOtpActivationLetter", oathOtpSettings.isShowLetterAttributes())
        .permission("orderOathOtpActivationLetter", allowed(Actions.orderNewToken))
        .permission("unorderOathOtpActivationLetter", allowed(Actions.unorderNewToken));
  }

  /**
   * Shared shortcut so every entry asks the same access controller.
   */
  private boolean allowed(Actions action) {
    return accessController.isActionAllowed(action);
  }
}
