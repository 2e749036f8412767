/*
 * Carries the reason given when a user is locked; with @NotNull, Bean Validation rejects a request
 * whose reason is missing or null.
 */
package com.taldezo.iam.admin.infrastructure.transfer.request.administrator;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class AdminLockRequest {

    @NotNull
    @Schema(description = "A short explanation why the user is being locked.")
    private String reason;
}
