/*
 * Base for grant processors whose grant needs nothing but its name: a subclass fixes one grant
 * type string in the constructor, and updateClient copies it to the builder when the request lists
 * it. The check is an exact, case-sensitive string match, and no error is ever returned.
 */
package com.taldezo.iam.techclientreg.domain.model.registration;

import com.taldezo.iam.techclient.api.domain.model.oauth2.OAuth2TechnicalClientMetadataBuilder;
import com.taldezo.iam.techclientreg.api.domain.model.oauth2.OAuth2ClientRegistrationError;
import com.taldezo.iam.techclientreg.api.domain.model.oauth2.OAuth2ClientRegistrationRequest;

import java.util.Optional;

/**
 * Grant processor that handles requests for grants that are used at the token endpoint only, without redirect URIs
 * or response types.
 */
abstract class SimpleGrantsProcessor implements GrantProcessor {

  /**
   * Fixed per subclass; both the lookup in the request and the value given to the builder use this
   * string.
   */
  private final String grantType;

  protected SimpleGrantsProcessor(String grantType) {
    this.grantType = grantType;
  }

  @Override
  public Optional<OAuth2ClientRegistrationError> updateClient(
    OAuth2ClientRegistrationRequest request,
    OAuth2TechnicalClientMetadataBuilder clientBuilder
  ) {
    // Only an explicitly requested grant type is registered; a request without it leaves the
    // builder untouched.
    if (request.getMetadata().grantTypes().contains(grantType)) {
      clientBuilder.grantType(grantType);
    }
    // Never an error: an unrequested grant is skipped, not rejected.
    return Optional.empty();
  }
}
