package com.taldezo.iam.security.util.crypto;

import java.util.Optional;

/**
 * Symmetrical keyed cipher interface for Airlock IAM
 */
public interface IamCipher {

  /**
   * Encrypts the provided plaintext using the algorithm this class provides.
   *
   * @return The base64 encoded representation of ciphertext
   */
  String encrypt(String plaintext);

  /**
   * Decrypts the provided ciphertext according to implemented algorithm.
   *
   * @return the decrypted plaintext
   */
  Optional<String> decrypt(String ciphertext);

}
