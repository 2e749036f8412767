/*
 * Request body for transaction approval parameters. It holds an optional token id and a required,
 * non-empty map of message parameters, both limited in size by Bean Validation.
 */
package com.taldezo.iam.transactionapproval.infrastructure.transfer.request;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.annotation.Nullable;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class TransactionApprovalParameterRequest {

    /**
     * May be null or absent. When present, it is capped at 100000 characters, matching the
     * maxLength published in the schema.
     */
    @Nullable
    @Size(max = 100000)
    @Schema(
        description = "The id that will be used to determine which devices can or can not be used for the further " +
            "transaction approval process.",
        maxLength = 100000,
        nullable = true
    )
    private String authTokenId;

    @Size(min = 1)
    @NotNull
    @Schema(ref = "#/components/schemas/TransactionApprovalParameterRequestMessageParametersOverride")
    private Map<@Size(min = 1, max = 100) String, @Size(min = 1, max = 10000) String> messageParameters = new HashMap<>();
}
