/*
 * Immutable value object holding one OAuth2 client registration configuration, with Lombok
 * generating the constructor, getter, equality, hashing and string form.
 */
package com.taldezo.iam.techclientreg.domain.model;

import com.taldezo.iam.oauth2.application.configuration.OAuth2ClientRegistrationConfig;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
@AllArgsConstructor(onConstructor_ = @SuppressFBWarnings(justification = "generated code"))
@Getter
@EqualsAndHashCode
@ToString
public final class DynamicClientRegistrationSettings {

  /**
   * Sole field, so equality and hashing of these settings rest entirely on this configuration
   * object.
   */
  OAuth2ClientRegistrationConfig clientRegistrationConfig;
}
