/*
 * Determines log page access from three things: the optional log viewer configuration, the viewLog
 * action, and whether any log files are configured. The provider is not applicable in recovery
 * mode and adds no per-button permissions.
 */
package com.taldezo.iam.admin.application.service.permission.provider;

import com.taldezo.iam.admin.application.configuration.logviewer.LogViewer;
import com.taldezo.iam.admin.application.service.permission.PagePermissions;
import com.taldezo.iam.admin.application.service.permission.PagePermissions.DefaultPermission;
import com.taldezo.iam.admin.application.service.permission.PagePermissionsProvider;
import com.taldezo.iam.admin.application.system.AdminappPage;
import com.taldezo.iam.admin.domain.service.access.AdminappAccessController;

import lombok.AllArgsConstructor;

import java.util.Optional;

import static com.taldezo.iam.admin.domain.model.administrator.permissions.Actions.viewLog;

@AllArgsConstructor
public class LogsPermissionsProvider implements PagePermissionsProvider {
  private AdminappAccessController accessController;
  private Optional<LogViewer> config;

  @Override
  public AdminappPage page() {
    return AdminappPage.LOGS;
  }

  @Override
  public boolean applicableInRecoveryMode() {
    return false;
  }

  @Override
  public PagePermissions getPagePermissions() {
    // The isPresent test must come first. Because && short-circuits, config.get() is never reached
    // on an empty Optional, where it would throw NoSuchElementException. A present configuration
    // with an empty log file list still makes the page inaccessible.
    boolean accessible = config.isPresent()
        && accessController.isActionAllowed(viewLog)
        && !config.get().getLogFiles().isEmpty();
    return PagePermissions
        .builder()
        .accessible(accessible)
        .defaultPermission(accessible ? DefaultPermission.WRITE : DefaultPermission.READ)
        .build();
  }
}
