/*
 * Request body for locking a technical client; the only rule is that reason must not be null, so
 * an empty string still passes validation.
 */
package com.taldezo.iam.admin.infrastructure.transfer.request.techclient;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor(access = AccessLevel.PUBLIC)
@AllArgsConstructor(access = AccessLevel.PUBLIC)
public class PlainTechClientLockRequest {

    @NotNull
    @Schema(description = "A short explanation why the technical client is being locked.")
    private String reason;

}
