/*
 * Immutable response payload reporting, for one dynamic step seen from the current step, whether
 * it can be activated, whether it can be deactivated and whether it is active now.
 */
package com.taldezo.iam.transactionapproval.infrastructure.transfer.response;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.AllArgsConstructor;
import lombok.Value;

@AllArgsConstructor
@Value
@JsonTypeName(TransactionApprovalDynamicStepActivationData.JSON_API_RESOURCE_TYPE)
public class TransactionApprovalDynamicStepActivationData {

    public static final String JSON_API_RESOURCE_TYPE = "transaction-approval.dynamic-step";

    /**
     * The three flags are independent primitives, so none can be null, which fits their REQUIRED
     * schema mode.
     */
    @Schema(description = "Whether this step is activatable from the current step.", requiredMode = Schema.RequiredMode.REQUIRED)
    boolean activatable;

    @Schema(description = "Whether this step is deactivatable from the current step.", requiredMode = Schema.RequiredMode.REQUIRED)
    boolean deactivatable;

    @Schema(description = "Whether this step is currently activated.", requiredMode = Schema.RequiredMode.REQUIRED)
    boolean activated;
}
