/*
 * Declares how stored state values are encrypted; decrypt returns an Optional, and canDecrypt lets
 * callers check a value first.
 */
package com.taldezo.iam.common.infrastructure.state.redis;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.application.configuration.state.StateEncryptionConfig;

import java.util.Optional;

@LogicForConfig(StateEncryptionConfig.class)
public interface StateEncryption {

    String encrypt(String value);

    Optional<String> decrypt(String value);

    boolean canDecrypt(String value);

}
