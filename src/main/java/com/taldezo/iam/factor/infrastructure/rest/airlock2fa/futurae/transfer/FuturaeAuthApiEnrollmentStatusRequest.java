/*
 * Request body that asks for an enrollment's status by activation code. The user_id and username
 * keys are sent only when set, while activationCode is marked as required for bean validation.
 */
package com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.NotNull;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class FuturaeAuthApiEnrollmentStatusRequest {

    @JsonProperty("user_id")
    private String userId;
    @JsonProperty("username")
    private String username;
    @NotNull
    @JsonProperty("activation_code")
    private String activationCode;

}
