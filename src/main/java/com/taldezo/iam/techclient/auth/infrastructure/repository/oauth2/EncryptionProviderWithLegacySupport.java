/*
 * Encrypts and decrypts stored string values with one of two schemes, chosen once at construction
 * by whether a StringCipher was injected. With a cipher, both directions delegate to it and pass
 * the salt through. Without one, values go through JWT HMAC plus AES-GCM using keys from the
 * storage encryption config, and the salt is ignored. Token encoding failures on the JWT path are
 * rethrown as the same checked EncryptionException or DecryptionException that the cipher path
 * declares, so callers handle both schemes alike.
 */
package com.taldezo.iam.techclient.auth.infrastructure.repository.oauth2;

import com.taldezo.iam.common.application.configuration.security.StorageEncryptionConfig;
import com.taldezo.iam.common.domain.model.jwt.JwtSecret;
import com.taldezo.iam.common.domain.service.jwt.JwtHmacAndAesGcmEncryptionImpl;
import com.taldezo.iam.core.domain.model.jwt.JweToken;
import com.taldezo.iam.core.domain.model.jwt.Plaintext;
import com.taldezo.iam.core.misc.util.ticket.TicketEncodingException;
import com.taldezo.iam.security.util.crypto.DecryptionException;
import com.taldezo.iam.security.util.crypto.EncryptionException;
import com.taldezo.iam.security.util.crypto.StringCipher;

import jakarta.annotation.Nullable;
import jakarta.inject.Inject;

import java.util.Optional;

public final class EncryptionProviderWithLegacySupport {

  private final Optional<StringCipher> stringCipher;

  private final StorageEncryptionConfig storageEncryptionConfig;

  @Inject
  public EncryptionProviderWithLegacySupport(@Nullable StringCipher stringCipher,
                                             StorageEncryptionConfig storageEncryptionConfig) {
    // optional, since systems without a string cipher use JWT encryption instead
    this.stringCipher = Optional.ofNullable(stringCipher);
    // only used when no string cipher is present
    this.storageEncryptionConfig = storageEncryptionConfig;
  }

  public String encrypt(String plaintext, String salt) throws EncryptionException {
    if (stringCipher.isPresent()) {
      return stringCipher.get().encrypt(plaintext, salt);
    }
    return hmacAndEncrypt(plaintext);
  }

  /**
   * The JWT secret is read from the config and a new encryption helper is built on every call, so
   * this instance caches nothing. The result is the string value of the produced token.
   */
  private String hmacAndEncrypt(String plaintext) throws EncryptionException {
    JwtSecret jwtSecret = storageEncryptionConfig.getJwtSecret();
    JwtHmacAndAesGcmEncryptionImpl jwtHmacAndAesGcmEncryption = new JwtHmacAndAesGcmEncryptionImpl(jwtSecret.getJwtKeys());
    try {
      return jwtHmacAndAesGcmEncryption.hmacAndEncrypt(new Plaintext(plaintext)).getValue();
    } catch (TicketEncodingException e) {
      throw new EncryptionException("Error encrypting JWT", e);
    }
  }

  public String decrypt(String ciphertext, String salt) throws DecryptionException {
    if (stringCipher.isPresent()) {
      return stringCipher.get().decrypt(ciphertext, salt);
    }
    return decryptAndCheckHmac(ciphertext);
  }

  /**
   * Mirrors hmacAndEncrypt: wraps the ciphertext as a JweToken, decrypts it and checks its HMAC,
   * then rethrows encoding failures as DecryptionException.
   */
  private String decryptAndCheckHmac(String ciphertext) throws DecryptionException {
    JwtSecret jwtSecret = storageEncryptionConfig.getJwtSecret();
    JwtHmacAndAesGcmEncryptionImpl jwtHmacAndAesGcmEncryption = new JwtHmacAndAesGcmEncryptionImpl(jwtSecret.getJwtKeys());
    try {
      return jwtHmacAndAesGcmEncryption.decryptAndCheckHmac(new JweToken(ciphertext)).getValue();
    } catch (TicketEncodingException e) {
      throw new DecryptionException("Error decrypting JWT", e);
    }
  }
}
