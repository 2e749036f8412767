/*
 * Request body carrying one username to check, bounded to at most 500 characters.
 */
package com.taldezo.iam.transactionapproval.infrastructure.transfer.request;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public final class TransactionApprovalUsernameCheckRequest {

    @NotNull
    @Size(min = 1, max = 500)
    @NotBlank
    @Schema(minLength = 1, maxLength = 500)
    private String username;
}
