/*
 * Answers permission questions for one authentee on top of a generic AccessController: whether an
 * admin action is allowed, and whether a context data column or a user management extension may be
 * shown or edited. Per-field and per-extension checks build a specific action name and fall back
 * to the matching general action when the controller has no rule for it. Each
 * AccessControllerException is logged at debug level and turned into false.
 */
package com.taldezo.iam.admin.application.service.access;

import com.taldezo.iam.admin.application.configuration.ContextDataAccessRule;
import com.taldezo.iam.admin.application.configuration.UserManagementExtensionAccessRuleConfig;
import com.taldezo.iam.admin.domain.model.administrator.permissions.Actions;
import com.taldezo.iam.admin.domain.model.administrator.permissions.AdminappAction;
import com.taldezo.iam.admin.domain.model.contextdata.AdminRealmContextDataName;
import com.taldezo.iam.admin.domain.model.contextdata.UserRealmContextDataName;
import com.taldezo.iam.admin.domain.service.access.AdminappAccessController;
import com.taldezo.iam.common.api.domain.model.authentication.Authentee;
import com.taldezo.iam.core.misc.authorization.AccessController;
import com.taldezo.iam.core.misc.authorization.AccessControllerException;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import java.util.Optional;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.experimental.FieldDefaults;

@Builder
@FieldDefaults(level = AccessLevel.PRIVATE)
public class ActionAccessController implements AdminappAccessController {

  private static final ELogger LOG = ELoggerFactory.getLogger(ActionAccessController.class);

  AccessController accessController;
  Authentee authentee;
  Optional<UserRealmContextDataName> userRealmContextDataName;
  Optional<AdminRealmContextDataName> adminRealmContextDataName;

  @Override
  public boolean isActionAllowed(AdminappAction action) {
    try {
      // Only the action's name reaches the controller, so a rule must be configured under exactly
      // that name.
      return accessController.isActionAllowedFor(action.name(), authentee);
    } catch (AccessControllerException e) {
      LOG.debug("Access controller caused exception. Denying action '" + action.name() + "'.", e);
      return false;
    }
  }

  @Override
  public boolean isContextDataColumnVisible(String contextFieldProperty) {
    try {
      // Derives a per-field action from viewContextData and the property. When no rule exists for
      // it, the general viewContextData permission decides, so a field rule overrides the general
      // one for that field only.
      String columnVisibleAction = ContextDataAccessRule.toAction(Actions.viewContextData, contextFieldProperty);
      if (!accessController.isActionDefined(columnVisibleAction)) {
        return isActionAllowed(Actions.viewContextData);
      }
      return accessController.isActionAllowedFor(columnVisibleAction, authentee);
    } catch (AccessControllerException e) {
      LOG.debug("Access controller caused exception. Denying action on context data field '" + contextFieldProperty
              + "'.", e);
      return false;
    }
  }

  @Override
  public boolean isContextDataColumnEditable(String contextFieldProperty) {
    try {
      // A realm admin may never edit the field holding the user realm, even if an edit rule allows
      // it. Both checks must hold, so with no realm names configured this step never denies.
      if (isRealmAdmin() && isUserRealmContextData(contextFieldProperty)) {
        return false;
      }
      // A hidden column returns false before any edit rule is consulted.
      if (!isContextDataColumnVisible(contextFieldProperty)) {
        return false;
      }
      String columnEditableAction = ContextDataAccessRule.toAction(Actions.editUser, contextFieldProperty);
      // Uses the same fallback as for visibility, here to the general editUser permission.
      if (!accessController.isActionDefined(columnEditableAction)) {
        return isActionAllowed(Actions.editUser);
      }
      return accessController.isActionAllowedFor(columnEditableAction, authentee);
    } catch (AccessControllerException e) {
      LOG.debug(
              "Access controller caused exception. Denying action on context data field '" + contextFieldProperty + "'.",
              e);
      return false;
    }
  }

  @Override
  public boolean isUserManagementExtensionDisplayed(String userManagementExtensionId) {
    try {
      String displayIdAction = UserManagementExtensionAccessRuleConfig.toAction(userManagementExtensionId);
      // Each extension without its own rule is decided by the general
      // displayUserManagementExtensions permission.
      if (!accessController.isActionDefined(displayIdAction)) {
        return isActionAllowed(Actions.displayUserManagementExtensions);
      }
      return accessController.isActionAllowedFor(displayIdAction, authentee);
    } catch (AccessControllerException e) {
      LOG.debug("Access controller caused exception. Denying action on User Management Extension with id '"
              + userManagementExtensionId + "'.", e);
      return false;
    }
  }

  /**
   * True only when a user realm name is configured and equals the property exactly, case included.
   */
  private boolean isUserRealmContextData(String contextFieldProperty) {
    return userRealmContextDataName.map(UserRealmContextDataName::getContextDataName)
            .filter(contextDataName -> contextDataName.equals(contextFieldProperty)).isPresent();
  }

  /**
   * The authentee counts as realm admin when an admin realm name is configured and the authentee's
   * context data map holds a value for it. An empty Optional gives false.
   */
  private boolean isRealmAdmin() {
    return adminRealmContextDataName.filter(contextDataName -> contextDataName
            .hasValueIn(authentee.contextData().asKeyValueMap())).isPresent();
  }
}
