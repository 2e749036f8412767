/*
 * Immutable response payload for a matrix challenge, holding an optional list ID and the
 * coordinate or index challenges, set through the all-arguments constructor.
 */
package com.taldezo.iam.transactionapproval.infrastructure.transfer.response;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.annotation.Nullable;
import jakarta.validation.constraints.NotNull;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Value;

@AllArgsConstructor
@Value
@JsonTypeName(TransactionApprovalMatrixChallengeData.MATRIX_CHALLENGE_TYPE)
public class TransactionApprovalMatrixChallengeData {

    public static final String MATRIX_CHALLENGE_TYPE = "transaction-approval.matrix.challenge";

    @Nullable
    @Schema(description = "The ID of the list being used (if available).")
    String listId;

    @NotNull
    @ArraySchema(arraySchema = @Schema(description = "The challenge(s) containing the matrix coordinates or indexes."))
    List<String> challenges;
}
