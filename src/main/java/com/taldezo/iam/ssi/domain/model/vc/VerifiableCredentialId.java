/*
 * Wraps a credential identifier string in its own value type.
 */
package com.taldezo.iam.ssi.domain.model.vc;

import java.util.Objects;

public record VerifiableCredentialId(String value) {

  /**
   * The factory fails fast with NullPointerException on null, which the record constructor alone
   * does not do.
   */
  public static VerifiableCredentialId verifiableCredentialId(String value) {
    return new VerifiableCredentialId(Objects.requireNonNull(value));
  }
}
