/*
 * Immutable response payload that tells the client whether another OTP resend may still be
 * requested for this transaction approval. Lombok's @Value makes the single field private and
 * final and generates an isOtpResendPossible getter.
 */
package com.taldezo.iam.transactionapproval.infrastructure.transfer.response;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import lombok.Value;

@Value
@JsonTypeName(TransactionApprovalResendMtanOtpPossibleData.TRANSACTION_APPROVAL_MTAN_OTP_RESEND_INFORMATION_TYPE)
public class TransactionApprovalResendMtanOtpPossibleData {
    public static final String TRANSACTION_APPROVAL_MTAN_OTP_RESEND_INFORMATION_TYPE = "transaction-approval.mtan.otp.resend.information";

    @NotNull
    @Schema(description = "Indicates whether an OTP resend may be requested by the client. An OTP resend is not possible, if the " +
            "maximum amount of resends has already been exceeded.")
    boolean otpResendPossible;
}
