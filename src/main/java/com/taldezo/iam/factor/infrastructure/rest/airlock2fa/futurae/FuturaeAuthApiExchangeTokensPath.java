/*
 * Lists the Futurae exchange token endpoints, which use the "v1-extended" version segment rather
 * than "v1"; for example, TRANSACTION_EXCHANGE_TOKENS.path() gives
 * "/srv/auth/v1-extended/user/transaction/exchange_tokens".
 */
package com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public enum FuturaeAuthApiExchangeTokensPath {
  AUTH_EXCHANGE_TOKENS("user/auth/exchange_tokens"),
  TRANSACTION_EXCHANGE_TOKENS("user/transaction/exchange_tokens"),
  ENROLLMENT_EXCHANGE_TOKENS("user/enroll/exchange_tokens")
  ;
  private static final String FUTURAE_AUTH_API_BASE_PATH = "srv/auth";
  private static final String FUTURAE_AUTH_API_VERSION = "v1-extended";

  private final String subPath;

  public String path() {
    return String.format(
        "/%s/%s/%s", FUTURAE_AUTH_API_BASE_PATH, FUTURAE_AUTH_API_VERSION, subPath);
  }

  /**
   * Appends one more segment as given, so AUTH_EXCHANGE_TOKENS.path("x") gives
   * "/srv/auth/v1-extended/user/auth/exchange_tokens/x".
   */
  public String path(final String additionalSubPath) {
    return String.format(
        "/%s/%s/%s/%s",
        FUTURAE_AUTH_API_BASE_PATH, FUTURAE_AUTH_API_VERSION, subPath, additionalSubPath);
  }
}
