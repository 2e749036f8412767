/*
 * Opens the service container page only when a shared secret is present and the
 * accessServiceContainer action is allowed. In that case the default is WRITE, and otherwise READ.
 * The provider is not applicable in recovery mode.
 */
package com.taldezo.iam.admin.application.service.permission.provider;

import com.taldezo.iam.admin.application.service.permission.PagePermissions;
import com.taldezo.iam.admin.application.service.permission.PagePermissions.DefaultPermission;
import com.taldezo.iam.admin.application.service.permission.PagePermissionsProvider;
import com.taldezo.iam.admin.application.system.AdminappPage;
import com.taldezo.iam.admin.domain.service.access.AdminappAccessController;

import lombok.AllArgsConstructor;

import java.util.Optional;

import static com.taldezo.iam.admin.domain.model.administrator.permissions.Actions.accessServiceContainer;

@AllArgsConstructor
public class ServiceContainerPermissionsProvider implements PagePermissionsProvider {
  private AdminappAccessController accessController;
  /**
   * Only its presence is read here, and the secret value itself is not used by this class.
   */
  private Optional<String> serviceContainerSharedSecret;

  @Override
  public AdminappPage page() {
    return AdminappPage.SERVICE_CONTAINER;
  }

  @Override
  public boolean applicableInRecoveryMode() {
    return false;
  }

  @Override
  public PagePermissions getPagePermissions() {
    // With no secret configured the access controller is not consulted, because && short-circuits.
    boolean accessible =
        serviceContainerSharedSecret.isPresent() && accessController.isActionAllowed(accessServiceContainer);
    return PagePermissions
        .builder()
        .accessible(accessible)
        .defaultPermission(accessible ? DefaultPermission.WRITE : DefaultPermission.READ)
        .build();
  }
}
