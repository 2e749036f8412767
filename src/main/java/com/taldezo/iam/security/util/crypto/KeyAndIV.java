package com.taldezo.iam.security.util.crypto;

/**
 * Wrapper class for a key and IV.
 *
 */
class KeyAndIV {

  /** the key itself */
  private final byte[] key;

  private final byte[] iv;

  KeyAndIV(byte[] key, byte[] iv) {
    super();
    // Defensive copies here and in the getters stop callers from altering the stored key or IV.
    this.key = key.clone();
    this.iv = iv.clone();
  }

  byte[] getKey() {
    return key.clone();
  }

  byte[] getIV() {
    return iv.clone();
  }

}
