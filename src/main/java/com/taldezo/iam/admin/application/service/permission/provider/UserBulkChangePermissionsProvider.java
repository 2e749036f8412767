/*
 * Decides access to the user bulk change page from a configuration switch and the editToken
 * action. It chooses WRITE when both allow access and READ otherwise. The provider is not
 * applicable in recovery mode.
 */
package com.taldezo.iam.admin.application.service.permission.provider;

import com.taldezo.iam.admin.application.configuration.users.UsersConfiguration;
import com.taldezo.iam.admin.application.service.permission.PagePermissions;
import com.taldezo.iam.admin.application.service.permission.PagePermissions.DefaultPermission;
import com.taldezo.iam.admin.application.service.permission.PagePermissionsProvider;
import com.taldezo.iam.admin.application.system.AdminappPage;
import com.taldezo.iam.admin.domain.service.access.AdminappAccessController;

import lombok.AllArgsConstructor;

import static com.taldezo.iam.admin.domain.model.administrator.permissions.Actions.editToken;

@AllArgsConstructor
public class UserBulkChangePermissionsProvider implements PagePermissionsProvider {
  private AdminappAccessController accessController;
  /**
   * Held directly rather than as an Optional, and isAllowBulkChanges is read from it on every
   * call.
   */
  private UsersConfiguration config;

  @Override
  public AdminappPage page() {
    return AdminappPage.USER_BULK_CHANGE;
  }

  @Override
  public boolean applicableInRecoveryMode() {
    return false;
  }

  @Override
  public PagePermissions getPagePermissions() {
    // The configuration switch is tested first, so with bulk changes disabled the access
    // controller is not asked about editToken.
    boolean accessible =
        config.isAllowBulkChanges() && accessController.isActionAllowed(editToken);
    return PagePermissions
        .builder()
        .accessible(accessible)
        .defaultPermission(accessible ? DefaultPermission.WRITE : DefaultPermission.READ)
        .build();
  }
}
