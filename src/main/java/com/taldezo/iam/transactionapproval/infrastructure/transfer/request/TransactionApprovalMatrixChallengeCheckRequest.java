/*
 * Request body for checking a matrix challenge. Bean Validation rejects a null or empty map, and
 * limits each key to 1–50 characters and each value to 1–100.
 */
package com.taldezo.iam.transactionapproval.infrastructure.transfer.request;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class TransactionApprovalMatrixChallengeCheckRequest {

    /**
     * Each entry pairs a challenge coordinate with its response. A map of two entries passes only
     * if both keys and both values stay within their bounds.
     */
    @Size(min = 1)
    @NotNull
    @Schema(description = "Map of the original challenge coordinate to the respective challenge response.")
    private Map<@Size(min = 1, max = 50) String, @Size(min = 1, max = 100) String> challengeResponse;
}
