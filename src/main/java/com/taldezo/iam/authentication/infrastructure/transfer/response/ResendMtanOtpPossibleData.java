package com.taldezo.iam.authentication.infrastructure.transfer.response;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import lombok.Value;

/**
 * This JSON:API object contains whether an mTAN OTP resend may be requested by the client.
 */
@Value
@JsonTypeName(ResendMtanOtpPossibleData.MTAN_OTP_RESEND_INFORMATION_TYPE)
public class ResendMtanOtpPossibleData {

    /** type name used in api */
    public static final String MTAN_OTP_RESEND_INFORMATION_TYPE = "authentication.mtan.otp.resend.information";

    /** Indicates whether an OTP resend may be requested by the client. An OTP resend is not possible, if the maximum number of resends has already been exceeded. */
    @NotNull
    @Schema(description = "Indicates whether an OTP resend may be requested by the client. An OTP resend is not possible, if the maximum number of resends has already been exceeded.")
    boolean otpResendPossible;

}
