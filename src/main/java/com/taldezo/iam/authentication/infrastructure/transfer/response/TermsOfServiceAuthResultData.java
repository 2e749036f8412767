package com.taldezo.iam.authentication.infrastructure.transfer.response;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import lombok.Value;

/**
 * This JSON:API object contains the terms of service text for a user.
 * It is used for the HTTP response to client.
 */
@Value
@JsonTypeName(TermsOfServiceAuthResultData.TERMS_OF_SERVICES_TYPE)
public class TermsOfServiceAuthResultData {

    /**
     * The tag id is not a field of this class. It is carried as the JSON:API resource id.
     */
    public static final String JSON_API_ID_DESCRIPTION = "Tag ID that identifies this terms of service instance";
    /**
     * The constant name says "SERVICES", but clients match the value "terms-of-service".
     */
    public static final String TERMS_OF_SERVICES_TYPE = "authentication.terms-of-service";

    /** The full terms of service text translated into the requested language. */
    @NotNull
    @Schema(description = "The full terms of service text translated into the requested language.")
    String disclaimerText;

}
