/*
 * Request body for provisioning answers to secret questions.
 */
package com.taldezo.iam.authentication.infrastructure.transfer.request;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.HashMap;
import java.util.Map;

@NoArgsConstructor
@Data
public class SecretQuestionsProvisionRequest {

    @NotNull
    @Size(min = 1)
    @Schema(description = "Provisions secret questions. A key in the map corresponds to a secret questions resource key and the mapped value corresponds to the secret question's answer.")
    private Map<@Size(min = 1, max = 1000) String, @Size(min = 1, max = 10000) String> answers = new HashMap<>();

}
