/*
 * Sets secret-question permissions when a secret questions controller is configured. Enable,
 * disable, delete and unlock each map to one administrator action. Answer checking is governed
 * only by a controller setting.
 */
package com.taldezo.iam.admin.application.service.permission.token;

import com.taldezo.iam.admin.application.configuration.secretquestion.SecretQuestionsTokenController;
import com.taldezo.iam.admin.application.service.permission.PagePermissions.PagePermissionsBuilder;
import com.taldezo.iam.admin.domain.model.administrator.permissions.Actions;
import com.taldezo.iam.admin.domain.service.access.AdminappAccessController;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.experimental.FieldDefaults;

import java.util.Optional;

@AllArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE)
public class SecretQuestionTokenPermissions implements TokenPermissionProvider {

  Optional<SecretQuestionsTokenController> tokenController;
  AdminappAccessController accessController;

  @Override
  public void applyPermissions(PagePermissionsBuilder page) {
    // Without a controller, no secret-question entries are added.
    if (tokenController.isPresent()) {
      addTokenPermissions(tokenController.get(), page);
    }
  }

  private void addTokenPermissions(
      SecretQuestionsTokenController controller, PagePermissionsBuilder page) {
    // checkSecretQuestion ignores the administrator's rights. It is true exactly when the settings
    // allow admins to check answers. Unlocking is granted through the editToken right.
    page.permission("enableSecretQuestions", allowed(Actions.activateToken))
        .permission("disableSecretQuestions", allowed(Actions.deactivateToken))
        .permission("deleteSecretQuestion", allowed(Actions.deleteToken))
        .permission("unlockSecretQuestion", allowed(Actions.editToken))
        .permission(
            "checkSecretQuestion",
            controller.getSecretQuestionsSettings().isAllowAdminAnswerCheck());
  }

  private boolean allowed(Actions action) {
    return accessController.isActionAllowed(action);
  }
}
