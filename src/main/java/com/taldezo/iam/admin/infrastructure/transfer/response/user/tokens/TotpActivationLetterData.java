/*
 * Response payload reporting when a TOTP activation letter was generated for a token. Lombok @Data
 * supplies accessors and value equality, and @JsonTypeName gives Jackson the logical name held in
 * the constant.
 */
package com.taldezo.iam.admin.infrastructure.transfer.response.user.tokens;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import lombok.Data;

import java.util.Date;

/**
 * A TOTP activation letter, which was previously generated for a token.
 */
@Data
@JsonTypeName(value = TotpActivationLetterData.OATH_OTP_TOTP_ACTIVATION_LETTER_TYPE)
public class TotpActivationLetterData {

    public static final String OATH_OTP_TOTP_ACTIVATION_LETTER_TYPE = "user.token.oath.totp.activation-letter";

    @NotNull
    @Schema(description = "The generation date of this letter.")
    private Date generationDate;

    public TotpActivationLetterData() {
    }
}
