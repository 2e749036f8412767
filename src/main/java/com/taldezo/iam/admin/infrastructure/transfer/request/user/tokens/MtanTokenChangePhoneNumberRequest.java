/*
 * Request body carrying one required new phone number; Lombok supplies accessors and both
 * constructors.
 */
package com.taldezo.iam.admin.infrastructure.transfer.request.user.tokens;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class MtanTokenChangePhoneNumberRequest {
    @NotNull
    @Schema(description = "The new phone number.")
    private String newPhoneNumber;
}
