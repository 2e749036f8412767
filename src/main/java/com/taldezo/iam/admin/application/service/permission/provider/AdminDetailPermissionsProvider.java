/*
 * Builds the permission set for the administrator detail page from the current administrator's
 * administration-management rights. It consults no access controller or configuration. Every flag
 * is read from the permissions object obtained through the injected provider, which is resolved on
 * each call to getPagePermissions.
 */
package com.taldezo.iam.admin.application.service.permission.provider;

import com.taldezo.iam.admin.application.service.permission.PagePermissions;
import com.taldezo.iam.admin.application.service.permission.PagePermissions.DefaultPermission;
import com.taldezo.iam.admin.application.service.permission.PagePermissionsProvider;
import com.taldezo.iam.admin.application.system.AdminappPage;
import com.taldezo.iam.admin.domain.model.administrator.ExtendedCurrentAdministrator;
import com.taldezo.iam.admin.domain.model.administrator.permissions.AdministratorManagementPermissions;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

public class AdminDetailPermissionsProvider implements PagePermissionsProvider {
  /**
   * Held as a Provider so that each getPagePermissions call fetches the administrator at that
   * moment instead of one captured at construction.
   */
  private final Provider<ExtendedCurrentAdministrator> currentAdministrator;

  @Inject
  public AdminDetailPermissionsProvider(Provider<ExtendedCurrentAdministrator> currentAdministrator) {
    this.currentAdministrator = currentAdministrator;
  }

  @Override
  public AdminappPage page() {
    return AdminappPage.ADMIN_DETAIL;
  }

  @Override
  public boolean applicableInRecoveryMode() {
    return false;
  }

  @Override
  public PagePermissions getPagePermissions() {
    AdministratorManagementPermissions permissions =
        currentAdministrator.get().permissions().administrationManagement();
    // Example: view true, edit false and lock true give an accessible page with default READ and
    // save false. Both lock and lockReason are true, because the two flags share the lock right.
    return PagePermissions
        .builder()
        .accessible(permissions.view())
        .defaultPermission(permissions.edit() ? DefaultPermission.WRITE : DefaultPermission.READ)
        .permission("save", permissions.edit())
        .permission("delete", permissions.delete())
        .permission("lock", permissions.lock())
        .permission("lockReason", permissions.lock())
        .permission("unlock", permissions.unlock())
        .permission("deletePassword", permissions.deletePassword())
        .permission("generatePassword", permissions.generatePassword())
        .build();
  }
}
