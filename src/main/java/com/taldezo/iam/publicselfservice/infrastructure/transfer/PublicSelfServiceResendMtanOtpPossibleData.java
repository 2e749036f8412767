/*
 * Immutable single-flag response that tells the client whether it may still request another mTAN
 * one-time password. The constructor fixes the flag, Lombok adds the getter, equality and
 * toString, and the JSON type name comes from the constant below.
 */
package com.taldezo.iam.publicselfservice.infrastructure.transfer;

import com.fasterxml.jackson.annotation.JsonTypeName;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
@EqualsAndHashCode
@JsonTypeName(PublicSelfServiceResendMtanOtpPossibleData.MTAN_OTP_RESEND_INFORMATION_TYPE)
public final class PublicSelfServiceResendMtanOtpPossibleData {

  /**
   * Used as the Jackson type name through the class annotation, so changing it changes the
   * identifier clients receive.
   */
  public static final String MTAN_OTP_RESEND_INFORMATION_TYPE =
      "public-self-service.approval.mtan.otp.resend.information";

  @NotNull
  @Schema(
      description =
          "Indicates whether an OTP resend may be requested by the client. An OTP resend is not"
              + " possible, if the maximum amount of resends has already been exceeded.")
  private final boolean otpResendPossible;

  @SuppressFBWarnings(justification = "generated code")
  public PublicSelfServiceResendMtanOtpPossibleData(final boolean otpResendPossible) {
    this.otpResendPossible = otpResendPossible;
  }
}
