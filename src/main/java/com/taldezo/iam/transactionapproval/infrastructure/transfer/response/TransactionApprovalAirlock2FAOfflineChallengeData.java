/*
 * Response data for an offline challenge, delivering the challenge as a base64-encoded PNG image
 * string.
 */
package com.taldezo.iam.transactionapproval.infrastructure.transfer.response;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import lombok.Data;

@Data
@JsonTypeName(TransactionApprovalAirlock2FAOfflineChallengeData.TRANSACTION_APPROVAL_AIRLOCK_2FA_CHALLENGE_TYPE)
public final class TransactionApprovalAirlock2FAOfflineChallengeData {

    /**
     * Jackson type name shared with the class annotation.
     */
    public static final String TRANSACTION_APPROVAL_AIRLOCK_2FA_CHALLENGE_TYPE = "transaction-approval.airlock-2fa.challenge";

    /**
     * Decoding this base64 text yields the PNG bytes.
     */
    @NotNull
    @Schema(description = "Challenge image in format \"image/png\" encoded into a base64 string.")
    private final String challengeImage;
}
