package com.taldezo.iam.authentication.infrastructure.transfer.response;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotNull;

import java.util.List;

import lombok.NonNull;
import lombok.Value;

/**
 * Response body containing the status of all secret questions relevant to this authentication claim.
 */
@Value
@JsonTypeName(SecretQuestionStatusListResponse.SECRET_QUESTIONS_STATUS_TYPE)
public class SecretQuestionStatusListResponse {

    /**
     * This is plural "secret-questions", while each element uses singular "secret-question".
     * missingAnswers is a separate count supplied by the caller and is not computed from the list.
     * Zero means no more answers are required.
     */
    public static final String SECRET_QUESTIONS_STATUS_TYPE = "authentication.secret-questions.status";

    /** Number of secret questions left to answer before provisioning is no longer required. */
    @Min(0)
    @NotNull
    @Schema(description = "Number of secret questions left to answer before provisioning is no longer required.", minimum = "0")
    int missingAnswers;

    /** Status of secret questions. */
    @ArraySchema(arraySchema = @Schema(description = "Status of secret questions."))
    @NotNull
    @NonNull
    List<SecretQuestionStatusData> secretQuestions;

}
