package com.taldezo.iam.admin.infrastructure.transfer.response.user.tokens;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
@Data
@JsonTypeName(HotpTokenIncrementCounterData.OATH_OTP_HOTP_INCREMENT_COUNTER_TYPE)
public class HotpTokenIncrementCounterData {

  public static final String OATH_OTP_HOTP_INCREMENT_COUNTER_TYPE =
      "user.token.oath.hotp.increment-counter";

  /**
   * The counter needs to be incremented by the given amount. Note, that the lower limit of 1 is
   * set.
   */
  @NotNull
  @Schema(
      description =
          "Increments the event counter of the OATH OTP event-based token by the given amount.",
      minimum = "1")
  @Min(1)
  private long amount;
}
