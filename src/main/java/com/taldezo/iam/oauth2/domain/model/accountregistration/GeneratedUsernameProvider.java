/*
 * Produces the registration username by handing every credential attribute, together with the user
 * store, to a UserIdentityGenerator and wrapping the identity it returns.
 */
package com.taldezo.iam.oauth2.domain.model.accountregistration;

import com.taldezo.iam.common.api.domain.model.store.user.UserStore;
import com.taldezo.iam.core.domain.model.user.UserIdentityGenerator;
import com.taldezo.iam.login.api.domain.model.oauth2.OAuth2Credential;
import com.taldezo.iam.login.api.domain.model.oauth2.accountregistration.AccountRegistrationUsername;
import com.taldezo.iam.login.api.domain.model.oauth2.accountregistration.AccountRegistrationUsernameProvider;

import lombok.AllArgsConstructor;

import java.util.HashMap;
import java.util.Map;

@AllArgsConstructor
public final class GeneratedUsernameProvider implements AccountRegistrationUsernameProvider {

  private final UserIdentityGenerator usernameGenerator;

  @Override
  public AccountRegistrationUsername provide(OAuth2Credential credential, UserStore userStore) {
    // Copies the credential's attributes into a plain map keyed by attribute name, so the
    // generator sees all of them. Each key maps to whatever getAttributeValue returns, and the
    // HashMap holds null values too.
    Map<String, Object> attributes = new HashMap<>();
    for (String attributeKey : credential.getAttributeKeys()) {
      attributes.put(attributeKey, credential.getAttributeValue(attributeKey));
    }
    return new AccountRegistrationUsername(usernameGenerator.generateIdentity(userStore, attributes));
  }

}
