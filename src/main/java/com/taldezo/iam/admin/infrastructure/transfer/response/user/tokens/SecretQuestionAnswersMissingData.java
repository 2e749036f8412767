/*
 * Response payload holding a single count of missing secret-question answers. The primitive int
 * defaults to 0 under the no-arg constructor used for deserialization.
 */
package com.taldezo.iam.admin.infrastructure.transfer.response.user.tokens;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Transfer object with information about the amount of missing answers regarding the secret question token.
 */
@Data
@NoArgsConstructor
@JsonTypeName(SecretQuestionAnswersMissingData.SECRET_QUESTION_ANSWERS_MISSING_TYPE)
@AllArgsConstructor
public class SecretQuestionAnswersMissingData {

    public static final String SECRET_QUESTION_ANSWERS_MISSING_TYPE = "user.secret-question.answers.missing";

    /**
     * No computation or range check happens here: any int, including 0 or a negative value, is
     * stored and serialized exactly as given.
     */
    @Schema(description = "This number is the difference between all answered questions (without blocked answers " +
          "and in the config removed questions) of a user and the in the settings defined number of required answers.")
    private int numberOfMissingAnswers;
}
