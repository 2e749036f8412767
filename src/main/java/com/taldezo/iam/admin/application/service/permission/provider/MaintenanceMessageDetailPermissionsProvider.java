/*
 * Builds maintenance message detail permissions in three layers. Accessible needs the
 * configuration plus listMaintenanceMessages, editable also needs editMaintenanceMessage, and
 * delete also needs deleteMaintenanceMessage. Each layer short-circuits on the one before it, so a
 * false at any level turns off every layer above it.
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

import static com.taldezo.iam.admin.domain.model.administrator.permissions.Actions.deleteMaintenanceMessage;
import static com.taldezo.iam.admin.domain.model.administrator.permissions.Actions.editMaintenanceMessage;
import static com.taldezo.iam.admin.domain.model.administrator.permissions.Actions.listMaintenanceMessages;

@AllArgsConstructor
public class MaintenanceMessageDetailPermissionsProvider implements PagePermissionsProvider {
  private AdminappAccessController accessController;
  private Optional<MaintenanceMessageConfiguration> config;

  @Override
  public AdminappPage page() {
    return AdminappPage.MAINTENANCE_MESSAGE_DETAIL;
  }

  @Override
  public boolean applicableInRecoveryMode() {
    return false;
  }

  @Override
  public PagePermissions getPagePermissions() {
    boolean accessible = config.isPresent()
        && accessController.isActionAllowed(listMaintenanceMessages);
    // Editable drives both the default permission and the copy flag. Being allowed to edit without
    // list access still gives false here.
    boolean editable = accessible && accessController.isActionAllowed(editMaintenanceMessage);
    return PagePermissions.builder()
        .accessible(accessible)
        .defaultPermission(editable ? DefaultPermission.WRITE : DefaultPermission.READ)
        .permission("deleteMaintenanceMessage", editable &&
            accessController.isActionAllowed(deleteMaintenanceMessage))
        .permission("copyMaintenanceMessage", editable)
        .build();
  }
}
