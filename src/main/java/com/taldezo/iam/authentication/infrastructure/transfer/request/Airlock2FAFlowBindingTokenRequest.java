/*
 * Carries the activation code used to fetch a flow binding token. Lombok @Data supplies the
 * accessors, and validation requires a non-null code of 1 to 1000 characters.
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
public class Airlock2FAFlowBindingTokenRequest {

    @NotNull
    @Size(min = 1, max = 1000)
    @Schema(description = "Activation code for the flow binding token to be retrieved", minLength = 1, maxLength = 1000)
    String activationCode;

}
