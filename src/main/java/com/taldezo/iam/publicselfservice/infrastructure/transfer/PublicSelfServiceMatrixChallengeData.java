/*
 * Immutable challenge payload for matrix-based approval, made of an optional list identifier and
 * the challenge strings that hold coordinates or indexes. The constructor stores both values as
 * given. Lombok provides getters, equals, hashCode and toString over them, and the JSON type name
 * is taken from the constant.
 */
package com.taldezo.iam.publicselfservice.infrastructure.transfer;

import com.fasterxml.jackson.annotation.JsonTypeName;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.annotation.Nullable;
import jakarta.validation.constraints.NotNull;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import java.util.List;

@Getter
@ToString
@EqualsAndHashCode
@JsonTypeName(PublicSelfServiceMatrixChallengeData.MATRIX_CHALLENGE_TYPE)
public final class PublicSelfServiceMatrixChallengeData {

  public static final String MATRIX_CHALLENGE_TYPE = "public-self-service.matrix.challenge";

  /**
   * May be null when no list identifier is available; Lombok's equals and hashCode handle a null
   * field, so equality still works in that case.
   */
  @Nullable
  @Schema(description = "The ID of the list being used (if available).")
  private final String listId;

  @ArraySchema(
      arraySchema =
          @Schema(description = "The challenge(s) containing the matrix coordinates or indexes."))
  @NotNull
  private final List<String> challenges;

  @SuppressFBWarnings(justification = "generated code")
  public PublicSelfServiceMatrixChallengeData(
      @Nullable final String listId, final List<String> challenges) {
    this.listId = listId;
    this.challenges = challenges;
  }
}
