/*
 * Builds permissions for the technical client detail page from five actions. Accessibility needs
 * the optional configuration and viewTechnicalClients, and only the refresh flag depends on it.
 * The default permission and the other flags each come directly from their own action check
 * through isAllowed. The lock action feeds three flags and the unlock action two, so the flags
 * within each group always agree.
 */
package com.taldezo.iam.admin.application.service.permission.provider;

import com.taldezo.iam.admin.application.configuration.techclients.TechClientsConfig;
import com.taldezo.iam.admin.application.service.permission.PagePermissions;
import com.taldezo.iam.admin.application.service.permission.PagePermissions.DefaultPermission;
import com.taldezo.iam.admin.application.service.permission.PagePermissionsProvider;
import com.taldezo.iam.admin.application.system.AdminappPage;
import com.taldezo.iam.admin.domain.model.administrator.permissions.Actions;
import com.taldezo.iam.admin.domain.service.access.AdminappAccessController;

import lombok.AllArgsConstructor;

import java.util.Optional;

import static com.taldezo.iam.admin.domain.model.administrator.permissions.Actions.createEditTechnicalClient;
import static com.taldezo.iam.admin.domain.model.administrator.permissions.Actions.deleteTechnicalClient;
import static com.taldezo.iam.admin.domain.model.administrator.permissions.Actions.lockTechnicalClient;
import static com.taldezo.iam.admin.domain.model.administrator.permissions.Actions.unlockTechnicalClient;
import static com.taldezo.iam.admin.domain.model.administrator.permissions.Actions.viewTechnicalClients;

@AllArgsConstructor
public class TechClientDetailPermissionsProvider implements PagePermissionsProvider {
  private AdminappAccessController accessController;
  private Optional<TechClientsConfig> config;

  @Override
  public AdminappPage page() {
    return AdminappPage.TECH_CLIENT_DETAIL;
  }

  @Override
  public boolean applicableInRecoveryMode() {
    return false;
  }

  @Override
  public PagePermissions getPagePermissions() {
    // Computed once and reused for refreshTechClient, so refresh is only granted when the page
    // itself is reachable.
    boolean accessible = config.isPresent() && isAllowed(viewTechnicalClients);
    return PagePermissions
        .builder()
        .accessible(accessible)
        .defaultPermission(isAllowed(createEditTechnicalClient) ? DefaultPermission.WRITE : DefaultPermission.READ)
        .permission("refreshTechClient", accessible)
        .permission("deleteTechClient", isAllowed(deleteTechnicalClient))
        .permission("lockTechClient", isAllowed(lockTechnicalClient))
        .permission("unlockTechClient", isAllowed(unlockTechnicalClient))
        .permission("techClientLockReasons", isAllowed(lockTechnicalClient))
        .permission("managePlans", isAllowed(createEditTechnicalClient))
        .permission("apiKeyLockButton", isAllowed(lockTechnicalClient))
        .permission("apiKeyUnlockButton", isAllowed(unlockTechnicalClient))
        .build();
  }

  /**
   * Forwards one action to the access controller. Each call asks it again, so lockTechnicalClient
   * is queried three times per build.
   */
  private boolean isAllowed(Actions actions) {
    return accessController.isActionAllowed(actions);
  }
}
