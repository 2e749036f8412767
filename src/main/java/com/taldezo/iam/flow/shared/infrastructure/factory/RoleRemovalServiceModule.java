/*
 * Guice private module providing the ProcessedRemovedRoles held in the user session and binding
 * RoleRemovalService to its implementation. The roles object is created lazily and stored back in
 * the user session. Later calls within that session then get the same instance.
 */
package com.taldezo.iam.flow.shared.infrastructure.factory;

import com.taldezo.iam.flow.shared.api.domain.model.session.UserSession;
import com.taldezo.iam.flow.shared.application.service.RoleRemovalService;
import com.taldezo.iam.flow.shared.application.service.RoleRemovalServiceImpl;
import com.taldezo.iam.flow.shared.domain.model.session.ProcessedRemovedRoles;
import com.taldezo.iam.flow.shared.domain.model.session.ProcessedRemovedRolesAttribute;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.Optional;

/**
 * Creates beans for interface {@link RoleRemovalService} and related services.
 *
 */
public final class RoleRemovalServiceModule extends PrivateModule {

  /**
   * Unscoped, so the attribute lookup runs on every injection. The user session keeps the state,
   * not Guice.
   */
  @Exposed
  @Provides
  ProcessedRemovedRoles provideProcessedRemovedRoles(UserSession userSession) {
    Optional<ProcessedRemovedRolesAttribute> attribute = userSession.findUserSessionAttribute(
        ProcessedRemovedRolesAttribute.class);
    // On the first call no attribute exists. An empty ProcessedRemovedRoles is created, wrapped in
    // an attribute and added to the session, and the same instance is returned. A second call
    // finds that attribute and returns it.
    if (attribute.isEmpty()) {
      ProcessedRemovedRoles removedRoles = new ProcessedRemovedRoles();
      userSession.addUserSessionAttribute(new ProcessedRemovedRolesAttribute(removedRoles));
      return removedRoles;
    } else {
      return attribute.get().getProcessedRemovedRoles();
    }
  }

  @Override
  protected void configure() {
    bind(RoleRemovalService.class).to(RoleRemovalServiceImpl.class);
    expose(RoleRemovalService.class);
  }
}
