/*
 * Decides whether the administrator password change page is open. The action check and two
 * configuration conditions must all hold, and the same result selects the default permission. No
 * named per-button permissions are added.
 */
package com.taldezo.iam.admin.application.service.permission.provider;

import com.taldezo.iam.admin.application.configuration.administrators.AdministratorsConfiguration;
import com.taldezo.iam.admin.application.service.permission.PagePermissions;
import com.taldezo.iam.admin.application.service.permission.PagePermissions.DefaultPermission;
import com.taldezo.iam.admin.application.service.permission.PagePermissionsProvider;
import com.taldezo.iam.admin.application.system.AdminappPage;
import com.taldezo.iam.admin.domain.service.access.AdminappAccessController;

import lombok.AllArgsConstructor;

import static com.taldezo.iam.admin.domain.model.administrator.permissions.Actions.changeAdministratorPassword;

@AllArgsConstructor
public final class AdminPasswordChangePermissionsProvider implements PagePermissionsProvider {
  /**
   * Lombok's generated constructor takes the fields in declaration order, accessController first
   * and then config.
   */
  private AdminappAccessController accessController;
  private AdministratorsConfiguration config;

  @Override
  public AdminappPage page() {
    return AdminappPage.ADMIN_PASSWORD_CHANGE;
  }

  @Override
  public boolean applicableInRecoveryMode() {
    return false;
  }

  @Override
  public PagePermissions getPagePermissions() {
    // All three must be true. For example, an allowed action with a present password service but a
    // null administrators-management entry still yields accessible false and default READ.
    boolean accessible =
        accessController.isActionAllowed(changeAdministratorPassword)
            && config.getAdminPasswordService().isPresent()
            && config.getAdministratorsManagement() != null;
    return PagePermissions
        .builder()
        .accessible(accessible)
        .defaultPermission(accessible ? DefaultPermission.WRITE : DefaultPermission.READ)
        .build();
  }
}
