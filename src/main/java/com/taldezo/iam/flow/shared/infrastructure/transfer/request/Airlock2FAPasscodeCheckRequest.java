/*
 * Request body holding a single passcode to check, with Lombok generating the accessors and both
 * constructors.
 */
package com.taldezo.iam.flow.shared.infrastructure.transfer.request;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public final class Airlock2FAPasscodeCheckRequest {
    @NotNull
    @Size(max = 40)
    @Schema(description = "The passcode to be checked.",
            maxLength = 40)
    private String passcode;
}
