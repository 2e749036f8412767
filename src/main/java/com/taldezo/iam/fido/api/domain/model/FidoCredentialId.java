/*
 * Wraps a UUID as the identity of a FidoCredential. Instances come only from the static factories,
 * either random or parsed from text, and both toString and asString return the UUID's standard
 * text form.
 */
package com.taldezo.iam.fido.api.domain.model;

import com.taldezo.iam.base.api.domain.model.identity.Identity;

import jakarta.annotation.Nullable;

import java.util.UUID;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

@lombok.Value
public class FidoCredentialId implements Identity<FidoCredential> {
  UUID id;

  private FidoCredentialId(@NonNull UUID id) {
    this.id = id;
  }

  public static FidoCredentialId newCredentialId() {
    return new FidoCredentialId(UUID.randomUUID());
  }
  
  public static FidoCredentialId credentialId(String id) {
    return new FidoCredentialId(UUID.fromString(id));
  }

  /**
   * Blank or null input returns false before any parsing, and other malformed text is caught as
   * the IllegalArgumentException from UUID.fromString.
   */
  public static boolean isValid(@Nullable String id) {
    if (StringUtils.isBlank(id)) {
      return false;
    }
    try {
      FidoCredentialId.credentialId(id);
      return true;
    } catch (IllegalArgumentException e) {
      return false;
    }
  }

  @Override
  public String toString() {
    return id.toString();
  }

  public String asString() {
    return id.toString();
  }

}
