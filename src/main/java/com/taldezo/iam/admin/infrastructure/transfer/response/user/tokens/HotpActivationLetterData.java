/*
 * Response data holding only the generation date of an HOTP activation letter, with
 * Lombok-generated accessors and a Jackson type name.
 */
package com.taldezo.iam.admin.infrastructure.transfer.response.user.tokens;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import java.util.Date;

import lombok.Data;

@Data
@JsonTypeName(HotpActivationLetterData.OATH_OTP_HOTP_ACTIVATION_LETTER_TYPE)
public class HotpActivationLetterData {

  public static final String OATH_OTP_HOTP_ACTIVATION_LETTER_TYPE =
      "user.token.oath.hotp.activation-letter";

  /** The generation date of this letter. */
  @NotNull
  @Schema(description = "The generation date of this letter.")
  private Date generationDate;
}
