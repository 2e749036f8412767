/*
 * Request body for forcing a password change, carrying an optional date; leaving it null selects
 * the next-login behaviour described in the schema.
 */
package com.taldezo.iam.admin.infrastructure.transfer.request.user.tokens;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.annotation.Nullable;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
@Data
public class EnforcePasswordChangeRequest {

    @Schema(description = "The password change is enforced on the specified date or upon next login if omitted.")
    @Nullable
    private Date changeAfter;
}
