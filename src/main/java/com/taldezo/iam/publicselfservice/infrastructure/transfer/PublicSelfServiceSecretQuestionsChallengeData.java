/*
 * Immutable challenge payload listing the secret questions to answer, each given as a resource key
 * rather than as question text. The constructor stores the list reference it receives. Lombok
 * generates the getter, equality and toString over it, and the JSON type name comes from the
 * constant.
 */
package com.taldezo.iam.publicselfservice.infrastructure.transfer;

import com.fasterxml.jackson.annotation.JsonTypeName;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import java.util.List;

@Getter
@ToString
@EqualsAndHashCode
@JsonTypeName(PublicSelfServiceSecretQuestionsChallengeData.SECRET_QUESTIONS_CHALLENGE_TYPE)
public final class PublicSelfServiceSecretQuestionsChallengeData {

  public static final String SECRET_QUESTIONS_CHALLENGE_TYPE =
      "public-self-service.secret-questions.challenge";

  /**
   * Equality uses List.equals, so two instances with the same keys in a different order are not
   * equal.
   */
  @ArraySchema(arraySchema = @Schema(description = "List of resource keys of secret questions."))
  @NotNull
  private final List<String> questions;

  @SuppressFBWarnings(justification = "generated code")
  public PublicSelfServiceSecretQuestionsChallengeData(final List<String> questions) {
    this.questions = questions;
  }
}
