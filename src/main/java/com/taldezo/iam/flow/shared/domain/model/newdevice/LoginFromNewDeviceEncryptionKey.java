package com.taldezo.iam.flow.shared.domain.model.newdevice;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;

import java.util.Optional;

import lombok.NonNull;

import org.apache.commons.codec.binary.Base64;

/**
 * Represents the secret key intended to be used to encrypt the Login from a new Device cookie values.
 * <p>
 * It is a 32 bytes large byte sequence, encoded as Base64 and consequently, it is 44 characters.
 */
public record LoginFromNewDeviceEncryptionKey(@NonNull String key) {

  public static final int LENGTH = 44;

  public LoginFromNewDeviceEncryptionKey {
    Optional<String> validationError = validate(key);
    if (validationError.isPresent()) {
      throw new FailureException(validationError.get());
    }
  }

  public static Optional<String> validate(String key) {
    if (key == null) {
      return Optional.of("key must not be null");
    }

    // A padded Base64 encoding of 32 bytes is ceil(32 / 3) * 4 = 44 characters.
    if (key.length() != LENGTH) {
      return Optional.of("key must be 44 characters");
    }

    if (!Base64.isBase64(key)) {
      return Optional.of("key must be base-64 encoded");
    }

    // isBase64 also accepts whitespace, so 44 characters can still decode to fewer than 32 bytes.
    if (Base64.decodeBase64(key).length != 32) {
      return Optional.of("key must be 32 bytes");
    }

    return Optional.empty();
  }

  public byte[] bytes() {
    return Base64.decodeBase64(key);
  }

  /**
   * Masked so that printing the record does not reveal the key.
   */
  @Override
  public String toString() {
    return "*****";
  }
}
