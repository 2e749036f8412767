/*
 * Computes token list permissions. The page opens when the optional tokens configuration is
 * present and either manageTokens or viewToken is allowed. The upload and viewToken flags each
 * need accessible plus their own action, while viewAssignees is read from listUsers alone.
 */
package com.taldezo.iam.admin.application.service.permission.provider;

import com.taldezo.iam.admin.application.configuration.tokens.TokensConfiguration;
import com.taldezo.iam.admin.application.service.permission.PagePermissions;
import com.taldezo.iam.admin.application.service.permission.PagePermissions.DefaultPermission;
import com.taldezo.iam.admin.application.service.permission.PagePermissionsProvider;
import com.taldezo.iam.admin.application.system.AdminappPage;
import com.taldezo.iam.admin.domain.model.administrator.permissions.Actions;
import com.taldezo.iam.admin.domain.service.access.AdminappAccessController;

import lombok.AllArgsConstructor;

import java.util.Optional;

import static com.taldezo.iam.admin.domain.model.administrator.permissions.Actions.listUsers;
import static com.taldezo.iam.admin.domain.model.administrator.permissions.Actions.manageTokens;
import static com.taldezo.iam.admin.domain.model.administrator.permissions.Actions.viewToken;

@AllArgsConstructor
public class TokenListPermissionsProvider implements PagePermissionsProvider {
  private AdminappAccessController accessController;
  /**
   * Empty when tokens are not configured, which makes accessible, upload and viewToken false.
   */
  private Optional<TokensConfiguration> config;

  @Override
  public AdminappPage page() {
    return AdminappPage.TOKEN_LIST;
  }

  @Override
  public boolean applicableInRecoveryMode() {
    return false;
  }

  @Override
  public PagePermissions getPagePermissions() {
    // Either action is enough. For example, viewToken allowed and manageTokens denied give
    // accessible true, default WRITE, upload false and viewToken true.
    boolean accessible = config.isPresent() && (allowed(manageTokens) || allowed(viewToken));

    return PagePermissions
        .builder()
        .accessible(accessible)
        .defaultPermission(accessible ? DefaultPermission.WRITE : DefaultPermission.READ)
        .permission("upload", accessible && allowed(manageTokens))
        .permission("viewToken", accessible && allowed(viewToken))
        .permission("viewAssignees", allowed(listUsers))
        .build();
  }

  /**
   * Forwards to the access controller. It is called again for each flag, so manageTokens and
   * viewToken can each be queried twice in one build.
   */
  private boolean allowed(Actions actions) {
    return accessController.isActionAllowed(actions);
  }
}
