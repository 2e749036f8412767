package com.taldezo.iam.login.rest.infrastructure.transfer.shared.request;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Request to process the user's answer to the secret question.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class AcceptSecretQuestionAnswerRequest {

    /**
     * Only null is rejected; an empty or blank answer still passes validation.
     */
    @NotNull
    @Schema(description = "Answer to the question as text.")
    private String answer;
}
