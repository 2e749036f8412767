/*
 * Carries a forward location that, unlike the required variant, the request body may omit
 * entirely.
 */
package com.taldezo.iam.authentication.infrastructure.transfer.request;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.annotation.Nullable;
import jakarta.validation.constraints.Size;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public final class OptionalForwardLocationAccessRequest {

    @Nullable
    @Size(min = 1, max = 100000)
    @Schema(
        description = "The optional forward location to be used for identity propagation (ignored for application selection).",
        minLength = 1,
        maxLength = 100000
    )
    private String location;
}
