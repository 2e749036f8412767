package com.taldezo.iam.security.util.crypto;

/**
 * Thrown when an error occurs during decryption of ciphertexts.
 *
 */
public class DecryptionException extends CipherException {
  public DecryptionException() {
    super();
  }

  public DecryptionException(final String msg) {
    super(msg);
  }

  /**
   * Keeps the underlying crypto exception as the cause for diagnosis.
   */
  public DecryptionException(final String msg, final Throwable t) {
    super(msg, t);
  }
}
