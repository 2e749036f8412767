/*
 * Encrypts and decrypts byte arrays with AES-GCM, using a key passed in on each call and keeping
 * the IV inside the output. encrypt asks the supplied generator for a 12-byte IV and returns that
 * IV followed by the ciphertext and a 16-byte tag; decrypt splits the same layout apart again. A
 * new JCE cipher is obtained on every call, so no cipher state is kept between calls. Checked JCE
 * errors are wrapped in EncryptionException or DecryptionException.
 */
package com.taldezo.iam.security.util.crypto;

import com.taldezo.iam.security.util.crypto.iv.IvGenerator;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Uses the AEAD cipher AES GCM for encryption and decryption.
 */
public final class AesGcmIvIntegratedCipher extends IvIntegratedCipher {
  private static final int IV_LENGTH = 12;
  /**
   * Tag length in bytes. It is multiplied by 8 because GCMParameterSpec takes bits, which gives
   * 128.
   */
  private static final Integer TAG_LENGTH_ENCRYPT = 16;

  public static final String AES_GCM_NO_PADDING = "AES/GCM/NoPadding";

  @Override
  public byte[] encrypt(byte[] dataToEncrypt, byte[] key, IvGenerator ivGenerator) throws EncryptionException {
    try {
      javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance(AES_GCM_NO_PADDING);
      // Whether each IV is fresh depends entirely on the generator; the length asked for is the 12
      // bytes that decrypt reads back.
      byte[] iv = ivGenerator.generateIv(IV_LENGTH);
      GCMParameterSpec gcmSpec = new GCMParameterSpec(TAG_LENGTH_ENCRYPT * 8, iv);
      cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, new SecretKeySpec(key, AES_ALGORITHM), gcmSpec);

      byte[] encryptedBytes = cipher.doFinal(dataToEncrypt);
      // For example, 20 data bytes give 36 encrypted bytes (the data plus a 16-byte tag), so the
      // result is 12 + 36 = 48 bytes.
      byte[] combinedIvAndCipherText = new byte[iv.length + encryptedBytes.length];
      System.arraycopy(iv, 0, combinedIvAndCipherText, 0, iv.length);
      System.arraycopy(encryptedBytes, 0, combinedIvAndCipherText, iv.length, encryptedBytes.length);
      return combinedIvAndCipherText;

    } catch (NoSuchPaddingException | NoSuchAlgorithmException | InvalidAlgorithmParameterException | BadPaddingException | InvalidKeyException | IllegalBlockSizeException e) {
      throw new EncryptionException("failed to encrypt", e);
    }
  }

  @Override
  public byte[] decrypt(byte[] dataToDecrypt, byte[] key) throws DecryptionException {
    byte[] iv = new byte[IV_LENGTH];
    // The first 12 bytes are the IV and the rest is ciphertext plus tag, which matches the layout
    // that encrypt builds.
    System.arraycopy(dataToDecrypt, 0, iv, 0, iv.length);
    byte[] encryptedText = new byte[dataToDecrypt.length - IV_LENGTH];
    System.arraycopy(dataToDecrypt, IV_LENGTH, encryptedText, 0, encryptedText.length);
    GCMParameterSpec gcmSpec = new GCMParameterSpec(TAG_LENGTH_ENCRYPT * 8, iv);

    try {
      javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance(AES_GCM_NO_PADDING);
      cipher.init(javax.crypto.Cipher.DECRYPT_MODE, new SecretKeySpec(key, AES_ALGORITHM), gcmSpec);
      // A failed tag check surfaces as AEADBadTagException, a subtype of BadPaddingException, and
      // becomes a DecryptionException.
      return cipher.doFinal(encryptedText);
    } catch (NoSuchPaddingException | IllegalBlockSizeException | NoSuchAlgorithmException | InvalidAlgorithmParameterException | BadPaddingException | InvalidKeyException e) {
      throw new DecryptionException("failed to decrypt", e);
    }
  }
}
