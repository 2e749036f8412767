/*
 * State encryption that tags AES-128-GCM ciphertext with a fixed text prefix. encrypt prepends the
 * prefix to the cipher's output, canDecrypt recognises it, and decrypt strips it before handing
 * the rest to the cipher. Untagged input gives an empty result.
 */
package com.taldezo.iam.common.infrastructure.state.redis;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.application.configuration.state.Aes128GcmStateEncryptionConfig;
import com.taldezo.iam.elog.api.EDefaultLogType;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.security.util.crypto.Aes128GcmCipher;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;

import org.apache.commons.lang3.Strings;

@LogicForConfig(Aes128GcmStateEncryptionConfig.class)
public final class Aes128GcmStateEncryption implements StateEncryption {

  private static final ELogger LOG = ELoggerFactory.getLogger(Aes128GcmStateEncryption.class);
  private static final String ENCRYPTED_PREFIX = "[ENC:AES128_GCM]";

  /**
   * The cipher is resolved through the provider on each call rather than once at construction.
   */
  private final Provider<Aes128GcmCipher> cipher;

  @Inject
  public Aes128GcmStateEncryption(Provider<Aes128GcmCipher> cipher) {
    this.cipher = cipher;
  }

  @Override
  public String encrypt(String data) {
    return ENCRYPTED_PREFIX + cipher.get().encrypt(data);
  }

  @Override
  public Optional<String> decrypt(String data) {
    // Untagged input is logged and yields empty instead of reaching the cipher.
    if (!canDecrypt(data)) {
      LOG.warn(EDefaultLogType.GENERIC_LOG_TYPE, "String to decrypt is not marked as ciphertext.");
      return Optional.empty();
    }
    // removeStart is case-sensitive, matching the startsWith check in canDecrypt.
    String withoutPrefix = Strings.CS.removeStart(data, ENCRYPTED_PREFIX);
    return cipher.get().decrypt(withoutPrefix);
  }

  @Override
  public boolean canDecrypt(String data) {
    return data.startsWith(ENCRYPTED_PREFIX);
  }
}
