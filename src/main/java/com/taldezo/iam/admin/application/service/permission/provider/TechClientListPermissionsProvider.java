/*
 * Computes permissions for the technical client list page. The page is accessible when the
 * optional configuration is present and viewTechnicalClients is allowed, and that result also
 * selects WRITE or READ as the default. createTechClient is set from createEditTechnicalClient
 * alone.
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
import static com.taldezo.iam.admin.domain.model.administrator.permissions.Actions.viewTechnicalClients;

@AllArgsConstructor
public class TechClientListPermissionsProvider implements PagePermissionsProvider {
  private AdminappAccessController accessController;
  /**
   * Empty when technical clients are not configured.
   */
  private Optional<TechClientsConfig> config;

  @Override
  public AdminappPage page() {
    return AdminappPage.TECH_CLIENT_LIST;
  }

  @Override
  public boolean applicableInRecoveryMode() {
    return false;
  }

  @Override
  public PagePermissions getPagePermissions() {
    // Because of short-circuiting, the access controller is not asked about the view action when
    // no configuration exists.
    boolean accessible = config.isPresent() && isAllowed(viewTechnicalClients);
    return PagePermissions
        .builder()
        .accessible(accessible)
        .defaultPermission(accessible ? DefaultPermission.WRITE : DefaultPermission.READ)
        .permission("createTechClient", isAllowed(createEditTechnicalClient))
        .build();
  }

  /**
   * Forwards a single action to the access controller so that each check reads as one call.
   */
  private boolean isAllowed(Actions action) {
    return accessController.isActionAllowed(action);
  }
}
