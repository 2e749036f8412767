/*
 * Request body naming the forward location used to pick a target application. The no-argument
 * constructor and setters let a JSON binder populate it.
 */
package com.taldezo.iam.authentication.infrastructure.transfer.request;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public final class ForwardLocationAccessRequest {

    @NotNull
    @Size(min = 1, max = 100000)
    @Schema(
        description = "The forward location that should be used for target app selection.",
        minLength = 1,
        maxLength = 100000
    )
    private String location;
}
