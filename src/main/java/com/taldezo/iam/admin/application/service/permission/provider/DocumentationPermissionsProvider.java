/*
 * Grants access to the help page on the editConfig action alone. The default permission is READ in
 * every case, so accessibility is the only value that varies. The provider reports itself as
 * applicable in recovery mode.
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
public class DocumentationPermissionsProvider implements PagePermissionsProvider {
  private AdminappAccessController accessController;

  @Override
  public AdminappPage page() {
    return AdminappPage.HELP;
  }

  @Override
  public boolean applicableInRecoveryMode() {
    return true;
  }

  @Override
  public PagePermissions getPagePermissions() {
    // Uses the same editConfig action as the old config editor provider, so the two pages are
    // gated by one kind of check.
    boolean accessible = accessController.isActionAllowed(editConfig);
    return PagePermissions
        .builder()
        .accessible(accessible)
        .defaultPermission(DefaultPermission.READ)
        .build();
  }
}
