/*
 * Lists the Futurae Auth API authentication endpoints and builds their absolute paths as
 * "/srv/auth/v1/" followed by the sub-path; for example, CHECK_AUTH_STATUS.path() gives
 * "/srv/auth/v1/user/auth/status".
 */
package com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public enum FuturaeAuthApiAuthenticationPath {
  AUTH("user/auth"),
  AUTH_TRANSACTION("user/auth/transaction"),
  AUTH_ABORT("user/auth/abort"),
  CHECK_AUTH_STATUS("user/auth/status"),
  PRE_AUTH("user/preauth"),
  USERS("users"),
  ;
  private static final String FUTURAE_AUTH_API_BASE_PATH = "srv/auth";
  private static final String FUTURAE_AUTH_API_VERSION = "v1";

  private final String subPath;

  public String path() {
    return String.format(
        "/%s/%s/%s", FUTURAE_AUTH_API_BASE_PATH, FUTURAE_AUTH_API_VERSION, subPath);
  }

  /**
   * Appends one more segment as given, so USERS.path("abc") yields "/srv/auth/v1/users/abc".
   */
  public String path(final String additionalSubPath) {
    return String.format(
        "/%s/%s/%s/%s",
        FUTURAE_AUTH_API_BASE_PATH, FUTURAE_AUTH_API_VERSION, subPath, additionalSubPath);
  }
}
