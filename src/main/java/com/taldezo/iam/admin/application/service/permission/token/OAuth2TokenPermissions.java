/*
 * Sets the four OAuth2 consent-management permissions on the page builder when an OAuth2 token
 * controller is configured.
 */
package com.taldezo.iam.admin.application.service.permission.token;

import com.taldezo.iam.admin.application.configuration.oauth2.OAuth2TokenController;
import com.taldezo.iam.admin.application.service.permission.PagePermissions.PagePermissionsBuilder;
import com.taldezo.iam.admin.domain.model.administrator.permissions.Actions;
import com.taldezo.iam.admin.domain.service.access.AdminappAccessController;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.experimental.FieldDefaults;

import java.util.Optional;

@AllArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE)
public class OAuth2TokenPermissions implements TokenPermissionProvider {

  Optional<OAuth2TokenController> tokenController;
  AdminappAccessController accessController;

  @Override
  public void applyPermissions(PagePermissionsBuilder page) {
    // With no controller the method returns early, leaving the consent entries unset rather than
    // false.
    if (tokenController.isEmpty()) {
      return;
    }

    // One flag drives all four entries. It needs both a consent repository on the controller and
    // the manageOAuth2Consents right. Example: repository absent means all four are false, even
    // for a fully privileged administrator.
    boolean editable =
        tokenController.get().consentRepository().isPresent()
            && accessController.isActionAllowed(Actions.manageOAuth2Consents);

    page.permission("consentAuthorizationServerSelection", editable)
        .permission("deleteAllOAuthConsentsForAuthorizationServer", editable)
        .permission("deleteAllOAuthConsentsForClient", editable)
        .permission("deleteOAuthConsent", editable);
  }
}
