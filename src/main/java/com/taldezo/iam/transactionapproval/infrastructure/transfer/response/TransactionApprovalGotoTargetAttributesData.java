/*
 * Immutable response payload carrying the single attribute of a goto target: whether an
 * interactive jump to it counts as a failure.
 */
package com.taldezo.iam.transactionapproval.infrastructure.transfer.response;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.AllArgsConstructor;
import lombok.Value;

@AllArgsConstructor
@Value
@JsonTypeName(TransactionApprovalGotoTargetAttributesData.JSON_API_RESOURCE_TYPE)
public class TransactionApprovalGotoTargetAttributesData {

    public static final String JSON_API_RESOURCE_TYPE = "transaction-approval.goto-target";

    /**
     * Primitive, so the value is always true or false and is set only through the constructor.
     */
    @Schema(description = "Whether an interactive goto to this target is treated as a failure (e.g. failed attempt counters are increased if applicable).")
    boolean treatedAsFailure;
}
