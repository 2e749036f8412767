package com.taldezo.iam.core.misc.cronto;

import com.taldezo.iam.common.api.domain.model.cronto.CrontoDeviceId;

import java.util.Optional;

/**
 * Data class containing all necessary information for storing an OTP response from Cronto.
 */
public interface CrontoResponse {

  /**
   * Platform code indicating that the platform is unknown.
   */
  int NO_PLATFORM = -1;

  /**
   * Returns the platform code from the response (android, ios, ...).
   * @return the platform code from the response (android, ios, ...)
   */
  int getPlatformCode();

  /**
   * Is the cronto response valid? If valid, the validation of the challenge was successful (i.e.
   * the one-time code was used to sign the correct challenge).
   * @return if the response is valid
   */
  boolean isValid();

  /**
   * Empty when the response carries no device id. The wildcard lets implementations return a
   * subtype of CrontoDeviceId, so callers should treat the value as read-only.
   */
  Optional<? extends CrontoDeviceId> getDeviceId();

  /**
   * If after the challenge was generated, the user rejected it on his cronto app. Rejection is only
   * possible for push based cronto challenges.
   * @return if the response rejected
   */
  boolean isRejected();
}
