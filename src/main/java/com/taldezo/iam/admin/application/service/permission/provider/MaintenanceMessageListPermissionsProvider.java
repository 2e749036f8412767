/*
 * Computes permissions for the maintenance message list page. Accessible requires the optional
 * configuration and the listMaintenanceMessages action, and the newMaintenanceMessage flag also
 * requires editMaintenanceMessage. The default permission is set to WRITE independently of these
 * checks.
 */
package com.taldezo.iam.admin.application.service.permission.provider;

import com.taldezo.iam.admin.application.configuration.maintenancemessages.MaintenanceMessageConfiguration;
import com.taldezo.iam.admin.application.service.permission.PagePermissions;
import com.taldezo.iam.admin.application.service.permission.PagePermissions.DefaultPermission;
import com.taldezo.iam.admin.application.service.permission.PagePermissionsProvider;
import com.taldezo.iam.admin.application.system.AdminappPage;
import com.taldezo.iam.admin.domain.service.access.AdminappAccessController;

import lombok.AllArgsConstructor;

import java.util.Optional;

import static com.taldezo.iam.admin.domain.model.administrator.permissions.Actions.editMaintenanceMessage;
import static com.taldezo.iam.admin.domain.model.administrator.permissions.Actions.listMaintenanceMessages;

@AllArgsConstructor
public class MaintenanceMessageListPermissionsProvider implements PagePermissionsProvider {
  private AdminappAccessController accessController;
  /**
   * Empty when maintenance messages are not configured, which makes accessible false before any
   * action check runs.
   */
  private Optional<MaintenanceMessageConfiguration> config;

  @Override
  public AdminappPage page() {
    return AdminappPage.MAINTENANCE_MESSAGE_LIST;
  }

  @Override
  public boolean applicableInRecoveryMode() {
    return false;
  }

  @Override
  public PagePermissions getPagePermissions() {
    boolean accessible = config.isPresent()
        && accessController.isActionAllowed(listMaintenanceMessages);
    // Short-circuits on accessible, so the edit action is only checked once the page itself is
    // reachable. For instance, edit allowed but list denied gives newMaintenanceMessage false.
    boolean editable = accessible && accessController.isActionAllowed(editMaintenanceMessage);
    return PagePermissions.builder()
        .accessible(accessible)
        .defaultPermission(DefaultPermission.WRITE)
        .permission("newMaintenanceMessage", editable)
        .build();
  }
}
