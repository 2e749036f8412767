/*
 * Response payload describing one secret question's state: when it was created, whether it is
 * valid or blocked, how many answers failed, and when it was last used or answered successfully.
 * The all-args constructor takes its parameters in field declaration order, so reordering the
 * fields changes that order and breaks positional callers.
 */
package com.taldezo.iam.admin.infrastructure.transfer.response.user.tokens;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.annotation.Nullable;
import jakarta.validation.constraints.NotNull;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Date;

/**
 * Transfer object with information about the state of a secret question in regard to answering it.
 */
@Data
@AllArgsConstructor(access = AccessLevel.PUBLIC)
@NoArgsConstructor
@JsonTypeName(SecretQuestionData.SECRET_QUESTION_TYPE)
public class SecretQuestionData {

    public static final String SECRET_QUESTION_TYPE = "user.secret-question";

    @NotNull
    @Schema(description = "Date the question was created.")
    private Date creationDate;

    @NotNull
    @Schema(description = "True if the question is valid to be used.")
    private Boolean valid;

    @NotNull
    @Schema(description = "True if the question has too many failed answer attempts - a blocked question cannot be used.")
    private Boolean blocked;

    @NotNull
    @Schema(description = "The number of failed attempts to answer a question.")
    private Integer numberOfFailedAttempts;

    @Nullable
    @Schema(description = "Date the question was last successfully answered.")
    private Date latestSuccessfulUsageDate;

    @Nullable
    @Schema(description = "Date the question was last used.")
    private Date latestUsageDate;
}
