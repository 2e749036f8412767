/*
 * State encryption for moving between two schemes. Writes always use the new scheme, while reads
 * try the new scheme first and fall back to the previous one, so data written before a switch
 * stays readable. Settings come from a provider fetched on each call.
 */
package com.taldezo.iam.common.infrastructure.state.redis;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.application.configuration.state.MigratingStateEncryptionConfig;
import com.taldezo.iam.elog.api.EDefaultLogType;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;

@LogicForConfig(MigratingStateEncryptionConfig.class)
public class MigratingStateEncryption implements StateEncryption {

  private static final ELogger LOG = ELoggerFactory.getLogger(MigratingStateEncryption.class);

  private final Provider<MigratingStateEncryptionSettings> settings;

  @Inject
  public MigratingStateEncryption(Provider<MigratingStateEncryptionSettings> settings) {
    this.settings = settings;
  }

  @Override
  public String encrypt(String data) {
    return settings.get().newEncryption().encrypt(data);
  }

  @Override
  public Optional<String> decrypt(String data) {
    // A new-scheme failure is not final: if decryption returns empty, the previous scheme is still
    // tried when it claims the data.
    if (settings.get().newEncryption().canDecrypt(data)) {
      Optional<String> result = settings.get().newEncryption().decrypt(data);
      if (result.isPresent()) {
        return result;
      }
    }
    if (settings.get().previousEncryption().canDecrypt(data)) {
      return settings.get().previousEncryption().decrypt(data);
    }
    // Reached when neither scheme claims the data, or when the new one failed and the previous one
    // does not recognise it.
    LOG.warn(EDefaultLogType.GENERIC_LOG_TYPE, "Neither the new encryption nor the previous could "
        + "decrypt the ciphertext.");
    return Optional.empty();
  }

  @Override
  public boolean canDecrypt(String data) {
    return settings.get().newEncryption().canDecrypt(data)
        || settings.get().previousEncryption().canDecrypt(data);
  }
}
