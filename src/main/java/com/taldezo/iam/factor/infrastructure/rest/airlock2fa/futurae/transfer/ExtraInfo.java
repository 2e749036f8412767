/*
 * Holds one key/value pair of extra information for an authentication. Instances come only from a
 * factory that checks blankness and UTF-8 byte lengths; on failure it logs a warning and returns
 * empty instead.
 */
package com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer;

import com.taldezo.iam.elog.api.EDefaultLogType;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.NotNull;

import java.nio.charset.StandardCharsets;
import java.util.Optional;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Value;

/**
 * Class to set additional custom information within an authentication process.
 * Defined limitations for the key/value length are
 * - 100 max for key
 * - 2000 max for combined key/value
 */
@Value
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class ExtraInfo {

  private static final ELogger LOG = ELoggerFactory.getLogger(ExtraInfo.class);
  private static final int MAX_FUTURAE_EXTRA_INFO_KEY_LENGTH = 100;
  private static final int MAX_FUTURAE_EXTRA_INFO_KEY_VALUE_PAIR_LENGTH = 2000;

  @JsonProperty("key")
  @NotNull
  String key;

  @JsonProperty("value")
  @NotNull
  String value;

  /**
   * Returns empty rather than throwing on invalid input, but a null key or value still fails at
   * isBlank with a NullPointerException.
   */
  public static Optional<ExtraInfo> extraInfo(String key, String value) {
    if (isValidFuturaeExtraInfo(key, value)) {
      return Optional.of(new ExtraInfo(key, value));
    }
    return Optional.empty();
  }

  /**
   * Checks run in order and stop at the first failure, so only one warning is logged. For example,
   * a 60-byte key with a 1950-byte value passes the key check but fails the pair check, since 2010
   * exceeds 2000.
   */
  private static boolean isValidFuturaeExtraInfo(String key, String value) {
    if (key.isBlank()) {
      logError("blank key.");
      return false;
    }
    if (numBytes(key) > MAX_FUTURAE_EXTRA_INFO_KEY_LENGTH) {
      logError(key, String.format("key length %d greater than %d.", numBytes(key), MAX_FUTURAE_EXTRA_INFO_KEY_LENGTH));
      return false;
    }
    if (value.isBlank()) {
      logError(key, "blank value");
      return false;
    }
    if ((numBytes(key) + numBytes(value)) > MAX_FUTURAE_EXTRA_INFO_KEY_VALUE_PAIR_LENGTH) {
      logError(key,
        String.format("combined key and value length %d greater than %d.", numBytes(key) + numBytes(value), MAX_FUTURAE_EXTRA_INFO_KEY_VALUE_PAIR_LENGTH));
      return false;
    }
    return true;
  }

  private static void logError(String error) {
    LOG.warn(EDefaultLogType.GENERIC_LOG_TYPE, String.format("Invalid Futurae 'extra_info' request attribute: %s.", error));
  }

  /**
   * Puts the offending key into the warning, even when the key is the part that is too long.
   */
  private static void logError(String key, String error) {
    LOG.warn(EDefaultLogType.GENERIC_LOG_TYPE, String.format("Invalid Futurae 'extra_info' request attribute with key %s: %s.", key, error));
  }

  /**
   * Counts UTF-8 bytes, not characters. A key of 50 two-byte characters counts as 100, which sits
   * exactly at the key limit and is still allowed.
   */
  private static int numBytes(String string) {
    return string.getBytes(StandardCharsets.UTF_8).length;
  }

}
