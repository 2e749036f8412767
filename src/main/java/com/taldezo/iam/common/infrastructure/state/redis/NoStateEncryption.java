/*
 * Pass-through state encryption: values are stored as given, and every input counts as decryptable
 * and comes back unchanged. As a result, it also accepts ciphertext from other schemes as plain
 * text.
 */
package com.taldezo.iam.common.infrastructure.state.redis;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.application.configuration.state.NoStateEncryptionConfig;

import jakarta.inject.Inject;

import java.util.Optional;

@LogicForConfig(NoStateEncryptionConfig.class)
public class NoStateEncryption implements StateEncryption {

  @Inject
  public NoStateEncryption() {
    // needed for injection
  }

  @Override
  public String encrypt(String value) {
    return value;
  }

  @Override
  public Optional<String> decrypt(String data) {
    return Optional.of(data);
  }

  @Override
  public boolean canDecrypt(String data) {
    return true;
  }
}
