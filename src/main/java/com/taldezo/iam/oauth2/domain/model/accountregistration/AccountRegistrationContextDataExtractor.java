/*
 * Reads one named attribute from an OAuth2 credential and wraps it as registration context data. A
 * checked exception is thrown when a mandatory attribute is absent.
 */
package com.taldezo.iam.oauth2.domain.model.accountregistration;

import com.taldezo.iam.login.api.domain.model.oauth2.OAuth2Credential;

import lombok.AllArgsConstructor;
import lombok.Builder;

import java.util.Optional;

@Builder
@AllArgsConstructor
public final class AccountRegistrationContextDataExtractor {

  private final String contextDataItemName;
  private final boolean optional;

  /**
   * A null attribute value counts as absent. The result is then empty when the extractor is
   * optional, or the exception is thrown otherwise. Any non-null value is passed through unchanged
   * under the configured name.
   */
  public Optional<AccountRegistrationContextData> contextData(final OAuth2Credential credential) throws MandatoryContextDataMissingException {
    Object attributeValue = credential.getAttributeValue(contextDataItemName);
    if (attributeValue != null) {
      return Optional.of(new AccountRegistrationContextData(contextDataItemName, attributeValue));
    } else if (!optional) {
      throw new MandatoryContextDataMissingException(contextDataItemName);
    } else {
      return Optional.empty();
    }
  }

  public static class MandatoryContextDataMissingException extends Exception {

    public MandatoryContextDataMissingException(final String contextDataName) {
      super("Mandatory context data field missing: " + contextDataName);
    }

  }

}
