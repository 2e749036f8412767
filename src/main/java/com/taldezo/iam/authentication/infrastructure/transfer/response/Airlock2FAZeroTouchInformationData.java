/*
 * Immutable response payload telling the client whether Zero-Touch or One-Touch is active and, if
 * so, which server URL, session token and login ID to use; Lombok @Value generates the final
 * fields, getters and a four-argument constructor.
 */
package com.taldezo.iam.authentication.infrastructure.transfer.response;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import lombok.Value;

@Value
@JsonTypeName(Airlock2FAZeroTouchInformationData.AIRLOCK_2FA_ZERO_TOUCH_INFORMATION_TYPE)
public final class Airlock2FAZeroTouchInformationData {
  public static final String AIRLOCK_2FA_ZERO_TOUCH_INFORMATION_TYPE = "authentication.airlock-2fa.zero-touch.information";

  @NotNull
  @Schema(description = "Flag to determine if either Zero-Touch or One-Touch is enabled.")
  private boolean zeroTouchEnabled;

  @Schema(description = "The external base URL of the Futurae server. " +
      "Only available if Zero-Touch is enabled.")
  private String frontEndBaseUrl;

  @Schema(description = "The token that is to be supplied to the client executing Zero-Touch. " +
      "Only available if Zero-Touch is enabled.")
  private String sessionToken;

  @Schema(description = "The login ID is used to correlate the authentication on the client (login form) " +
      "with the One-Touch push notification on the 2FA device.")
  private String loginId;
}
