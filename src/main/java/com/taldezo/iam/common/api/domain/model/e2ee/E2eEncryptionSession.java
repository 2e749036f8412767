/*
 * Contract for an end-to-end encryption session that exposes only its public encryption
 * information. It also holds the enum of password use cases the encryption applies to and a shared
 * configuration error message for a password attribute key set while E2E encryption is active.
 */
package com.taldezo.iam.common.api.domain.model.e2ee;

public interface E2eEncryptionSession {

  public enum E2eEncryptionUseCase {
    PASSWORD_CHECK,
    MANDATORY_PASSWORD_CHANGE,
    VOLUNTARY_PASSWORD_CHANGE,
    PASSWORD_RESET,
    PASSWORD_REGISTRATION
  }

  String CONFIG_ERROR_MESSAGE =
      "A Password Attribute Key was configured despite E2E encryption being active at the same time. Encrypted passwords cannot be stored in the session.";

  PublicE2eEncryptionInformation getPublicEncryptionInformation();
}
