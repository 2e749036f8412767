/*
 * Carries the activation code a client sends when polling an activation's status. Bean Validation
 * rejects a null code and any length outside 1 to 1000 characters.
 */
package com.taldezo.iam.authentication.infrastructure.transfer.request;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import lombok.AccessLevel;
import lombok.Data;
import lombok.experimental.FieldDefaults;

@Data
@FieldDefaults(level = AccessLevel.PRIVATE)
public class Airlock2FAActivationPollingRequest {

    @NotNull
    @Size(min = 1, max = 1000)
    @Schema(description = "Activation code for the polled status", minLength = 1, maxLength = 1000)
    String activationCode;
    
}
