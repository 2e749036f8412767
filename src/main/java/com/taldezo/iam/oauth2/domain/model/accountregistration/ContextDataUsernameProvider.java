/*
 * Takes the registration username directly from one named attribute of the OAuth2 credential. The
 * user store argument is not consulted.
 */
package com.taldezo.iam.oauth2.domain.model.accountregistration;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.common.api.domain.model.store.user.UserStore;
import com.taldezo.iam.login.api.domain.model.oauth2.OAuth2Credential;
import com.taldezo.iam.login.api.domain.model.oauth2.accountregistration.AccountRegistrationUsername;
import com.taldezo.iam.login.api.domain.model.oauth2.accountregistration.AccountRegistrationUsernameProvider;

import lombok.AllArgsConstructor;
import lombok.Builder;

@Builder
@AllArgsConstructor
public final class ContextDataUsernameProvider implements AccountRegistrationUsernameProvider {

  private final String contextDataFieldName;

  @Override
  public AccountRegistrationUsername provide(OAuth2Credential credential, UserStore userStore) {
    Object attributeValue = credential.getAttributeValue(contextDataFieldName);
    // Only a String value is accepted as the username. A null value and a value of any other type
    // each fail with a different FailureException message. For example, a numeric attribute is
    // rejected rather than converted to text.
    if (attributeValue instanceof String) {
      return new AccountRegistrationUsername((String) attributeValue);
    }
    if (attributeValue == null) {
      throw new FailureException("Context data to be used as username is not present.");
    }
    throw new FailureException("Context data can not be mapped to a username.");
  }

}
