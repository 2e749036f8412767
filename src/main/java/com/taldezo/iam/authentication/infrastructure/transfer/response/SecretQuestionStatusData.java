package com.taldezo.iam.authentication.infrastructure.transfer.response;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import lombok.Value;

/**
 * The status of a secret question.
 */
@Value
@JsonTypeName(SecretQuestionStatusData.SECRET_QUESTION_STATUS_TYPE)
public class SecretQuestionStatusData {

    /**
     * The question id is not a field of this class. This text describes the JSON:API resource id
     * that travels alongside the attributes.
     */
    public static final String JSON_API_ID_DESCRIPTION = "Secret question id and provisioning status";
    /**
     * This is singular, unlike the list response type, which is plural. Clients match the exact
     * string.
     */
    public static final String SECRET_QUESTION_STATUS_TYPE = "authentication.secret-question.status";

    /** Indicates whether the user has answered this secret question. */
    @NotNull
    @Schema(description = "Indicates whether the user has answered this secret question.")
    boolean answerProvisioned;

}
