/*
 * Encrypts strings into Base64 text and decrypts them again with AES in GCM mode, under one key
 * fixed at construction. encrypt draws a random 12-byte IV and prepends it to the ciphertext and
 * tag, then Base64-encodes the whole; decrypt reverses those steps and reads the IV back from the
 * first 12 bytes. Both methods reuse the one JCE cipher held in a field and re-initialise it
 * before each use. Encryption errors are thrown as unchecked exceptions, while the decryption
 * failures caught here are logged and returned as an empty Optional.
 */
package com.taldezo.iam.security.util.crypto;

import com.taldezo.iam.elog.api.EDefaultLogType;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.security.util.SeededSecureRandom;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.util.Optional;

import javax.crypto.AEADBadTagException;
import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.ArrayUtils;

/**
 * A symmetric cipher based on 128 Bit AES GCM.
 */
public final class Aes128GcmCipher implements IamCipher {
  private static final ELogger LOG = ELoggerFactory.getLogger(Aes128GcmCipher.class);
  private static final int IV_LENGTH = 12;
  /**
   * Shared by all instances; supplies the per-message IVs drawn in encrypt.
   */
  private static final SecureRandom RANDOM = SeededSecureRandom.getInstance();
  private final SecretKeySpec secretKey;
  /**
   * One cipher object serves both directions; encrypt and decrypt each call init with the key and
   * a new GCMParameterSpec before doFinal, and that call is what sets the mode and IV.
   */
  private final javax.crypto.Cipher cipher;

  public Aes128GcmCipher(String base64Key) {
    // The AES variant follows the decoded key length. A length that AES rejects is only detected
    // when init runs, and becomes a RuntimeException in encrypt and an empty Optional in decrypt.
    secretKey = new SecretKeySpec(Base64.decodeBase64(base64Key), "AES");

    try {
      cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
    } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
      throw new RuntimeException("Could not initialize encryption cipher", e);
    }
  }

  @Override
  public String encrypt(String plaintext) {
    byte[] iv = new byte[IV_LENGTH];
    // Draws a fresh random IV on every call, so encrypting the same plaintext twice gives
    // different output; GCM must not repeat an IV under one key.
    RANDOM.nextBytes(iv);
    // The tag is 128 bits, so doFinal appends 16 tag bytes after the encrypted bytes.
    GCMParameterSpec gcmParameterSpec = new GCMParameterSpec(128, iv);

    try {
      cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, secretKey, gcmParameterSpec);
      byte[] encryptedData = cipher.doFinal(plaintext.getBytes(StandardCharsets.UTF_8));
      // The layout is IV, then ciphertext, then tag, and decrypt relies on the IV being the first
      // 12 bytes. For example, "abc" is 3 bytes and gives 12 + 3 + 16 = 31 bytes, which
      // Base64-encode to 44 characters.
      byte[] result = ArrayUtils.addAll(iv, encryptedData);

      return new String(java.util.Base64.getEncoder().encode(result), StandardCharsets.UTF_8);
    } catch (
        InvalidKeyException | InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException e) {
      throw new RuntimeException("Could not encrypt", e);
    }
  }

  /**
   * Attempts to decrypt the provided ciphertext.
   *
   * @return An empty optional if the ciphertext could not be decrypted successfully (e.g. because the input is invalid
   *     or it has been modified) or the plaintext as string wrapped in an {@code Optional}.
   */
  @Override
  public Optional<String> decrypt(String ciphertext) {
    byte[] encryptedData;
    try {
      // The java.util decoder throws IllegalArgumentException on characters outside the standard
      // alphabet, and that is turned into an empty result here.
      encryptedData = java.util.Base64.getDecoder().decode(ciphertext);
    } catch (IllegalArgumentException e) {
      LOG.warn(EDefaultLogType.GENERIC_LOG_TYPE, "String to decrypt is not a valid Base64 encoded ciphertext.");
      return Optional.empty();
    }

    // Fewer than 12 bytes cannot even hold the IV.
    if (encryptedData.length < IV_LENGTH) {
      LOG.warn(EDefaultLogType.GENERIC_LOG_TYPE, "String to decrypt is too short to be a ciphertext.");
      return Optional.empty();
    }

    byte[] iv = new byte[IV_LENGTH];
    System.arraycopy(encryptedData, 0, iv, 0, iv.length);
    GCMParameterSpec gcmParameterSpec = new GCMParameterSpec(128, iv);

    try {
      // An AEADBadTagException is thrown if the ciphertext has been tampered with
      cipher.init(javax.crypto.Cipher.DECRYPT_MODE, secretKey, gcmParameterSpec);
      // Decrypts everything after the IV by offset and length, without copying; the tag is checked
      // inside doFinal before any plaintext is returned.
      byte[] decryptedData = cipher.doFinal(encryptedData, IV_LENGTH, encryptedData.length - IV_LENGTH);
      return Optional.of(new String(decryptedData, StandardCharsets.UTF_8));
    } catch (AEADBadTagException | ProviderException e) {
      LOG.warn(EDefaultLogType.GENERIC_LOG_TYPE, "Integrity violation detected for ciphertext: " + e.getMessage());
      return Optional.empty();
    } catch (InvalidKeyException | InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException e) {
      LOG.warn(EDefaultLogType.GENERIC_LOG_TYPE, "Could not decrypt ciphertext: " + e.getMessage());
      return Optional.empty();
    }
  }

}
