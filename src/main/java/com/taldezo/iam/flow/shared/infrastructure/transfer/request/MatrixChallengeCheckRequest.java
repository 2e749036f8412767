/*
 * Request body mapping each challenge coordinate to the answer given for it.
 */
package com.taldezo.iam.flow.shared.infrastructure.transfer.request;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import lombok.Data;

import java.util.Map;

@Data
public class MatrixChallengeCheckRequest
{
    /**
     * The map must be present and hold at least one entry, and each key must be 1 to 50 characters
     * and each value 1 to 100.
     */
    @Size(min = 1)
    @NotNull
    @Schema(description = "Map of the original challenge coordinate to the respective challenge response.")
    private Map<@Size(min = 1, max = 50) String, @Size(min = 1, max = 100) String> challengeResponse;
}
