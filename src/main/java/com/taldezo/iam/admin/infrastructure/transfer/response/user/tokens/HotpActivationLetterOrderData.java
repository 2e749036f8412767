/*
 * Response data telling only whether an HOTP activation letter is currently ordered, with
 * Lombok-generated accessors and a Jackson type name.
 */
package com.taldezo.iam.admin.infrastructure.transfer.response.user.tokens;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import lombok.Data;

@Data
@JsonTypeName(HotpActivationLetterOrderData.OATH_OTP_HOTP_ACTIVATION_LETTER_ORDER_STATUS_TYPE)
public class HotpActivationLetterOrderData {

  public static final String OATH_OTP_HOTP_ACTIVATION_LETTER_ORDER_STATUS_TYPE =
      "user.token.oath.hotp.activation-letter.order";

  /** Indicates, whether currently an activation letter is ordered. */
  @NotNull
  @Schema(description = "Indicates, whether currently an activation letter is ordered.")
  private boolean ordered;
}
