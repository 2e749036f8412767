/*
 * Wraps a forward-location URI that is sent in for interpretation.
 */
package com.taldezo.iam.authentication.infrastructure.transfer.request;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public final class LocationInterpretationRequest {

    /**
     * The value is kept as a plain String, so URI syntax is not checked here, only presence and a
     * length of 1 to 100000.
     */
    @NotNull
    @Size(min = 1, max = 100000)
    @Schema(description = "The forward location URI to be interpreted.", minLength = 1, maxLength = 100000)
    private String location;

}
