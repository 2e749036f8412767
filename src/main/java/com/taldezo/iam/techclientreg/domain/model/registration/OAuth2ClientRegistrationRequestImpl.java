/*
 * Holder for a registration request, with Lombok setters and hand-written getters. The metadata
 * starts as an empty OAuth2ClientRegistrationMetadataImpl rather than null, and the software
 * statement is exposed as an Optional.
 */
package com.taldezo.iam.techclientreg.domain.model.registration;

import com.taldezo.iam.techclientreg.api.domain.model.oauth2.OAuth2ClientRegistrationRequest;

import java.util.Optional;

import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Registration request as filled by the Orika mapping from the REST container: the parsed client metadata and the
 * software statement, if one was sent.
 */
@Setter
@NoArgsConstructor
public final class OAuth2ClientRegistrationRequestImpl implements OAuth2ClientRegistrationRequest {

  private OAuth2ClientRegistrationMetadataImpl metadata = new OAuth2ClientRegistrationMetadataImpl();

  private String softwareStatement;

  @Override
  public OAuth2ClientRegistrationMetadataImpl getMetadata() {
    return metadata;
  }

  @Override
  public Optional<String> getSoftwareStatement() {
    // A statement that was never set, or was set to null, reads as empty.
    return Optional.ofNullable(softwareStatement);
  }
}
