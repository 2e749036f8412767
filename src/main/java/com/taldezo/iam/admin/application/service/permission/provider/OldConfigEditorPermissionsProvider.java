/*
 * Gates the old config editor page on the editConfig action. An allowed action opens the page with
 * default WRITE, and a denied one closes it with default READ. The provider is applicable in
 * recovery mode and defines no named permissions.
 */
package com.taldezo.iam.admin.application.service.permission.provider;

import com.taldezo.iam.admin.application.service.permission.PagePermissions;
import com.taldezo.iam.admin.application.service.permission.PagePermissions.DefaultPermission;
import com.taldezo.iam.admin.application.service.permission.PagePermissionsProvider;
import com.taldezo.iam.admin.application.system.AdminappPage;
import com.taldezo.iam.admin.domain.service.access.AdminappAccessController;

import lombok.AllArgsConstructor;

import static com.taldezo.iam.admin.domain.model.administrator.permissions.Actions.editConfig;

@AllArgsConstructor
public class OldConfigEditorPermissionsProvider implements PagePermissionsProvider {
  /**
   * This is the only dependency, so Lombok generates a one-argument constructor.
   */
  private AdminappAccessController accessController;

  @Override
  public AdminappPage page() {
    return AdminappPage.OLD_CONFIG_EDITOR;
  }

  @Override
  public boolean applicableInRecoveryMode() {
    // True keeps this editor among the pages considered while in recovery mode.
    return true;
  }

  @Override
  public PagePermissions getPagePermissions() {
    boolean accessible = accessController.isActionAllowed(editConfig);
    return PagePermissions
        .builder()
        .accessible(accessible)
        .defaultPermission(accessible ? DefaultPermission.WRITE : DefaultPermission.READ)
        .build();
  }
}
