/*
 * Response payload carrying the value a client must send back when an MTAN OTP answer is verified.
 * It offers an all-args constructor for building it and a no-arg one for Jackson.
 */
package com.taldezo.iam.admin.infrastructure.transfer.response.user.tokens;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor(access = AccessLevel.PUBLIC)
@NoArgsConstructor
@JsonTypeName(MtanTokenOtpData.MTAN_OTP_TYPE)
public class MtanTokenOtpData {

    public static final String MTAN_OTP_TYPE = "user.token.mtan.otp";

    @NotNull
    @Schema(description = "A value containing information that is necessary for OTP verification. Must be provided " +
          "when an OTP answer from the user is verified.")
    private String verificationValue;
}
