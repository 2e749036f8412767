/*
 * CipherException raised by encrypt; AesCbcIvIntegratedCipher wraps any GeneralSecurityException
 * in it and keeps it as the cause.
 */
package com.taldezo.iam.security.util.crypto;

/**
 * Thrown when an error occurs during encryption of plaintexts.
 */
public class EncryptionException extends CipherException {
  public EncryptionException(final String msg) {
    super(msg);
  }

  public EncryptionException(final String msg, final Throwable t) {
    super(msg, t);
  }
}
