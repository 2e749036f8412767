/*
 * Response payload with a single flag telling whether an activation letter for a TOTP token is
 * currently ordered. @JsonTypeName binds it to the constant's name for Jackson.
 */
package com.taldezo.iam.admin.infrastructure.transfer.response.user.tokens;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import lombok.Data;

/**
 * A model for indicating the current order status of a TOTP activation letter.
 */
@Data
@JsonTypeName(value = TotpActivationLetterOrderData.OATH_OTP_TOTP_ACTIVATION_LETTER_ORDER_STATUS_TYPE)
public class TotpActivationLetterOrderData {

    public static final String OATH_OTP_TOTP_ACTIVATION_LETTER_ORDER_STATUS_TYPE =
        "user.token.oath.totp.activation-letter.order";

    /**
     * As a primitive boolean the flag defaults to false and can never hold null.
     */
    @NotNull
    @Schema(description = "Indicates, whether currently an activation letter is ordered.")
    private boolean ordered;

    public TotpActivationLetterOrderData() {
    }
}
