/*
 * Request body for registering an mTAN number, with an optional label whose length is bounded when
 * present.
 */
package com.taldezo.iam.authentication.infrastructure.transfer.request;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.annotation.Nullable;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public final class MtanTokenRegistrationAuthRequest {

    /**
     * Length 1 to 50 is the only format check, so digit or phone-number syntax is not enforced
     * here.
     */
    @NotNull
    @Size(min = 1, max = 50)
    @Schema(description = "The mTAN number to be registered.", minLength = 1, maxLength = 50)
    private String number;

    @Nullable
    @Size(min = 1, max = 200)
    @Schema(
        description = "The mTAN label to be edited." +
                      " Depending on the configuration, this might be required, optional or expected to be absent.",
        minLength = 1,
        maxLength = 200
    )
    private String label;

}
