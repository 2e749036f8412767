package com.taldezo.iam.security.util.crypto;

import com.taldezo.iam.security.util.crypto.iv.IvGenerator;

/**
 * Abstract for symmetric ciphers where the IV is generated during encryption and integrated in the returned byte
 * array.
 */
public abstract class IvIntegratedCipher {

  /**
   * The JCA algorithm name subclasses use to wrap raw key bytes in a SecretKeySpec. The key length
   * then selects AES-128, AES-192 or AES-256, and other lengths fail at cipher init.
   */
  static final String AES_ALGORITHM = "AES";

  /**
   * Encrypts the provided plain text using the provided key and an IV from the provided generator.
   *
   * @param dataToEncrypt The clear text as bytes.
   * @param key The key for the cipher.
   * @param ivGenerator A generator for IVs
   * @return The concatenation of IV and cipher text
   * @throws EncryptionException In case of error during encryption.
   */
  public abstract byte[] encrypt(byte[] dataToEncrypt, byte[] key, IvGenerator ivGenerator)
      throws EncryptionException;

  /**
   * Decrypts the provided ciphertext using the provided key and the IV integrated in the ciphertext.
   *
   * @param dataToDecrypt The encrypted data received by {@link #encrypt(byte[], byte[], IvGenerator)}
   *     .
   * @param key The key for the cipher.
   * @return the decrypted clear text
   * @throws DecryptionException In case of error during decryption.
   */
  public abstract byte[] decrypt(byte[] dataToDecrypt, byte[] key) throws DecryptionException;


}
