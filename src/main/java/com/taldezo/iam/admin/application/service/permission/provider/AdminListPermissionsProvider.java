/*
 * Computes permissions for the administrator list page by combining the optional
 * administrators-management configuration with action checks from the access controller. The page
 * is accessible only when that configuration is present and listing administrators is allowed.
 * Both button flags are further gated by that result. The provider reports itself as applicable in
 * recovery mode.
 */
package com.taldezo.iam.admin.application.service.permission.provider;

import com.taldezo.iam.admin.application.configuration.administrators.AdministratorsManagement;
import com.taldezo.iam.admin.application.service.permission.PagePermissions;
import com.taldezo.iam.admin.application.service.permission.PagePermissions.DefaultPermission;
import com.taldezo.iam.admin.application.service.permission.PagePermissionsProvider;
import com.taldezo.iam.admin.application.system.AdminappPage;
import com.taldezo.iam.admin.domain.service.access.AdminappAccessController;

import lombok.AllArgsConstructor;

import java.util.Optional;

import static com.taldezo.iam.admin.domain.model.administrator.permissions.Actions.createAdministrator;
import static com.taldezo.iam.admin.domain.model.administrator.permissions.Actions.listAdministrators;
import static com.taldezo.iam.admin.domain.model.administrator.permissions.Actions.viewAdministrator;

@AllArgsConstructor
public class AdminListPermissionsProvider implements PagePermissionsProvider {
  private AdminappAccessController accessController;
  /**
   * Empty when administrator management is not configured, and an empty value makes the page and
   * all its flags false.
   */
  private Optional<AdministratorsManagement> config;

  @Override
  public AdminappPage page() {
    return AdminappPage.ADMIN_LIST;
  }

  @Override
  public boolean applicableInRecoveryMode() {
    return true;
  }

  @Override
  public PagePermissions getPagePermissions() {
    // Because && short-circuits, the access controller is not asked about listing when the
    // configuration is absent.
    boolean accessible = config.isPresent() && accessController.isActionAllowed(listAdministrators);
    return PagePermissions
        .builder()
        .accessible(accessible)
        .defaultPermission(accessible ? DefaultPermission.WRITE : DefaultPermission.READ)
        .permission("createAdmin", accessible && accessController.isActionAllowed(createAdministrator))
        .permission("viewAdmin", accessible && accessController.isActionAllowed(viewAdministrator))
        .build();
  }
}
