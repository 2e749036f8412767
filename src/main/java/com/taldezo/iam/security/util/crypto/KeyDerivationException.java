package com.taldezo.iam.security.util.crypto;

/**
 * Thrown when an error occurs during ciphertext generation, for example if a safe KDF can not be configured.
 * 
 */
public class KeyDerivationException extends Exception {
  /**
   * Checked, since it extends Exception directly, so every caller must handle or declare
   * derivation failures.
   */
  public KeyDerivationException() {
    super();
  }

  public KeyDerivationException(final String msg) {
    super(msg);
  }

  public KeyDerivationException(final String msg, final Throwable t) {
    super(msg, t);
  }
}
