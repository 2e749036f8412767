/*
 * Derives license page permissions from the single viewLicense action check, which is also reused
 * as the flag for activating a license. The provider is applicable in recovery mode.
 */
package com.taldezo.iam.admin.application.service.permission.provider;

import com.taldezo.iam.admin.application.service.permission.PagePermissions;
import com.taldezo.iam.admin.application.service.permission.PagePermissions.DefaultPermission;
import com.taldezo.iam.admin.application.service.permission.PagePermissionsProvider;
import com.taldezo.iam.admin.application.system.AdminappPage;
import com.taldezo.iam.admin.domain.service.access.AdminappAccessController;

import lombok.AllArgsConstructor;

import static com.taldezo.iam.admin.domain.model.administrator.permissions.Actions.viewLicense;

@AllArgsConstructor
public class LicensePermissionsProvider implements PagePermissionsProvider {
  private AdminappAccessController accessController;

  @Override
  public AdminappPage page() {
    return AdminappPage.LICENSE;
  }

  @Override
  public boolean applicableInRecoveryMode() {
    // Returning true keeps the license page in scope during recovery mode.
    return true;
  }

  @Override
  public PagePermissions getPagePermissions() {
    // One result drives everything. True gives accessible, default WRITE and activateLicense true.
    // False gives not accessible, default READ and activateLicense false.
    boolean accessible = accessController.isActionAllowed(viewLicense);
    return PagePermissions
        .builder()
        .accessible(accessible)
        .defaultPermission(accessible ? DefaultPermission.WRITE : DefaultPermission.READ)
        .permission("activateLicense", accessible)
        .build();
  }
}
