/*
 * Encrypts usage data with envelope encryption. Each call generates a fresh random AES key,
 * encrypts the data with it through Aes128GcmCipher, wraps that key with the RSA public wrapping
 * key and Base64-encodes the result. The ciphertext and wrapped key travel together in
 * EncryptedAnalytics. The service holds no state.
 */
package com.taldezo.iam.admin.infrastructure.service.analytics;

import com.taldezo.iam.admin.domain.model.analytics.AnalyticsWrappingKey;
import com.taldezo.iam.admin.domain.model.analytics.EncryptedAnalytics;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.security.util.crypto.Aes128GcmCipher;
import com.taldezo.iam.security.util.crypto.RsaCipher;

import jakarta.inject.Inject;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.apache.commons.codec.binary.Base64;

public class AnalyticsEncryptionService {

  private static final String KEY_GENERATION_ALGORITHM = "AES";
  private static final int DATA_ENCRYPTION_KEY_SIZE = 256;

  @Inject
  public AnalyticsEncryptionService() {}

  public EncryptedAnalytics encrypt(String usageData, AnalyticsWrappingKey wrappingKey) {
    return encryptData(usageData, wrappingKey);
  }

  private EncryptedAnalytics encryptData(String data, AnalyticsWrappingKey wrappingKey) {
    // A new key is generated per call, so encrypting the same data twice uses different keys.
    SecretKey dataEncryptionKey = generateKey();
    return new EncryptedAnalytics(
        encrypt(dataEncryptionKey, data), wrapEncryptionKey(dataEncryptionKey, wrappingKey));
  }

  private static SecretKey generateKey() {
    KeyGenerator keyGen;
    try {
      // A missing AES provider is rethrown as the unchecked FailureException.
      keyGen = KeyGenerator.getInstance(KEY_GENERATION_ALGORITHM);
    } catch (NoSuchAlgorithmException e) {
      throw new FailureException(e);
    }
    keyGen.init(DATA_ENCRYPTION_KEY_SIZE);
    return keyGen.generateKey();
  }

  private static String encrypt(SecretKey dataEncryptionKey, String data) {
    Aes128GcmCipher cipher =
        new Aes128GcmCipher(Base64.encodeBase64String(dataEncryptionKey.getEncoded()));
    return cipher.encrypt(data);
  }

  private String wrapEncryptionKey(
      SecretKey dataEncryptionKey, AnalyticsWrappingKey wrappingKey) {
    try {
      // The RSA-wrapped key bytes are Base64-encoded. Any GeneralSecurityException becomes a
      // FailureException.
      return Base64.encodeBase64String(
          RsaCipher.wrapKey(
              dataEncryptionKey,
              wrappingKey.key()));
    } catch (GeneralSecurityException e) {
      throw new FailureException(e);
    }
  }
}
