/*
 * Maps the JSON body of the Futurae Admin API user information reply onto a mutable bean.
 * Snake_case keys are bound to Java fields, and Jackson skips any key that has no matching field.
 */
package com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.List;

/**
 * DTO of the Futurae Admin API user information response.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Setter
@Data
@AllArgsConstructor
@NoArgsConstructor
public class FuturaeAdminUserInformationResponse {

    @JsonProperty("user_id")
    private String userId;

    @JsonProperty("display_name")
    private String displayName;

    /**
     * The Long and Integer types are boxed, so a key missing from the reply leaves its field null
     * rather than zero.
     */
    @JsonProperty("created_at")
    private Long createdAt;

    @JsonProperty("updated_at")
    private Long updatedAt;

    @JsonProperty("failed_attempts")
    private Integer failedAttempts;

    @JsonProperty("max_attempts")
    private Integer maxAttempts;

    @JsonProperty("status")
    private String userStatus;

    /**
     * This field stays null, not an empty list, when the reply has no allowed_factors key.
     */
    @JsonProperty("allowed_factors")
    private List<String> allowedFactors;

}
