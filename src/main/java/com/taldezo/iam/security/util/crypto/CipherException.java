/*
 * Checked base exception for cipher failures, extended by EncryptionException; the two-argument
 * constructor keeps the cause.
 */
package com.taldezo.iam.security.util.crypto;

/**
 * Thrown when encrypting or decrypting fails.
 */
public class CipherException extends Exception {
  public CipherException() {
    super();
  }

  public CipherException(final String msg) {
    super(msg);
  }

  public CipherException(final String msg, final Throwable t) {
    super(msg, t);
  }
}
