/*
 * Encrypts with AES-CBC under a fresh IV from the given generator and prepends that IV to the
 * cipher text. Decryption reads the IV back from the first 16 bytes and decrypts the rest, so
 * callers store only the combined array and the key.
 */
package com.taldezo.iam.security.util.crypto;

import com.taldezo.iam.security.util.crypto.iv.IvGenerator;

import java.security.GeneralSecurityException;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Uses AES in CBC mode with PKCS5 padding for encryption and decryption. The returned array is the
 * 16-byte IV followed by the cipher text.
 */
public final class AesCbcIvIntegratedCipher extends IvIntegratedCipher {

  /**
   * AES block size; both the IV requested from the generator and the prefix split off in decrypt
   * use it.
   */
  private static final int IV_LENGTH = 16;

  public static final String AES_CBC_PKCS5_PADDING = "AES/CBC/PKCS5Padding";

  @Override
  public byte[] encrypt(byte[] dataToEncrypt, byte[] key, IvGenerator ivGenerator) throws EncryptionException {
    try {
      javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance(AES_CBC_PKCS5_PADDING);
      byte[] iv = ivGenerator.generateIv(IV_LENGTH);
      cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, new SecretKeySpec(key, AES_ALGORITHM), new IvParameterSpec(iv));
      byte[] encryptedBytes = cipher.doFinal(dataToEncrypt);
      // Example: 20 plaintext bytes pad to 32 cipher bytes, so the result is 16 + 32 = 48 bytes; a
      // 16-byte plaintext also gives 48, because the padding then adds a full block.
      byte[] combinedIvAndCipherText = new byte[iv.length + encryptedBytes.length];
      System.arraycopy(iv, 0, combinedIvAndCipherText, 0, iv.length);
      System.arraycopy(encryptedBytes, 0, combinedIvAndCipherText, iv.length, encryptedBytes.length);
      return combinedIvAndCipherText;
    } catch (GeneralSecurityException e) {
      throw new EncryptionException("failed to encrypt", e);
    }
  }

  @Override
  public byte[] decrypt(byte[] dataToDecrypt, byte[] key) throws DecryptionException {
    // Checked first so that the IV slice below cannot run past the end of the array.
    if (dataToDecrypt.length < IV_LENGTH) {
      throw new DecryptionException("failed to decrypt: data shorter than the IV");
    }
    try {
      javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance(AES_CBC_PKCS5_PADDING);
      cipher.init(javax.crypto.Cipher.DECRYPT_MODE, new SecretKeySpec(key, AES_ALGORITHM),
          new IvParameterSpec(dataToDecrypt, 0, IV_LENGTH));
      return cipher.doFinal(dataToDecrypt, IV_LENGTH, dataToDecrypt.length - IV_LENGTH);
    } catch (GeneralSecurityException e) {
      throw new DecryptionException("failed to decrypt", e);
    }
  }
}
