/*
 * Request body carrying the phone number that an mTAN token should switch to.
 */
package com.taldezo.iam.login.rest.infrastructure.transfer.shared.request.mtan;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class MtanNumberChangeRequest {
    /**
     * Only null is rejected here, so an empty or malformed number passes this class's validation.
     */
    @NotNull
    @Schema(description = "The new phone number.")
    private String newPhoneNumber;
}
