/*
 * Immutable response payload for a matrix challenge, holding an optional list id and the challenge
 * strings. Lombok @Value makes the fields private and final and generates a constructor taking
 * listId, then challenges.
 */
package com.taldezo.iam.authentication.infrastructure.transfer.response;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.annotation.Nullable;
import jakarta.validation.constraints.NotNull;

import java.util.List;

import lombok.Value;

@Value
@JsonTypeName(MatrixChallengeData.MATRIX_CHALLENGE_TYPE)
public class MatrixChallengeData {
    public static final String MATRIX_CHALLENGE_TYPE = "authentication.matrix.challenge";

    @Nullable
    @Schema(description = "The ID of the list being used (if available).")
    String listId;
    /**
     * Required by bean validation, which checks only that the list is not null, so an empty list
     * still passes.
     */
    @NotNull
    @ArraySchema(arraySchema = @Schema(description = "The challenge(s) containing the matrix coordinates or indexes."))
    List<String> challenges;
}
