/*
 * Request body holding the answer to a secret-question challenge as one string; Lombok generates
 * accessors and constructors, and validation rejects only a null answer.
 */
package com.taldezo.iam.admin.infrastructure.transfer.request.user.tokens;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class VerifySecretQuestionAnswerRequest {
    @Schema(description = "The individual answers to a challenge.")
    @NotNull
    private String answer;
}
