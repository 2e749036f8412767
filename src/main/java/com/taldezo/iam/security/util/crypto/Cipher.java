package com.taldezo.iam.security.util.crypto;

/**
 * Symmetrical cipher interface for Airlock IAM
 *
 */
public interface Cipher {

  /**
   * Encrypts the provided plaintext using the algorithm this class provides.
   *
   * @return an encrypted {@link CipherText} with the cipher prefix of the implementation set.
   */
  CipherText encrypt(byte[] plaintext, KeyAndIV parameters) throws EncryptionException;

  /**
   * Decrypts the provided ciphertext according to implemented algorithm.
   *
   * @return the decrypted plaintext
   */
  byte[] decrypt(CipherText ciphertext, KeyAndIV parameters) throws DecryptionException;


  /**
   * Whether the provided String might represent a ciphertext of this cipher. This is determined according to the
   * string chosen by the cipher to represent the algorithm.
   *
   * @param parameterPrefix The prefix to check
   * @return {@code true}, if the cipher deems the input to be suitable, {@code false} otherwise
   */
  boolean isSuitablePrefix(String parameterPrefix);


  /**
   * @return blocksize of the cipher in byte.
   */
  int blockSizeInBytes();

}
