/*
 * Immutable response payload for a transaction-approval selection option, carrying only whether it
 * was the last one selected; Lombok's @Value generates its constructor and getter.
 */
package com.taldezo.iam.transactionapproval.infrastructure.transfer.response;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.annotation.Nullable;

import lombok.Value;

@Value
@JsonTypeName(TransactionApprovalSelectionOptionData.TRANSACTION_APPROVAL_SELECTION_OPTION_TYPE)
public class TransactionApprovalSelectionOptionData {

    public static final String TRANSACTION_APPROVAL_SELECTION_OPTION_TYPE = "transaction-approval.selection.option";

    /**
     * NON_DEFAULT drops the property both when null and when it holds the Boolean default false,
     * so clients receive it only as true.
     */
    @Schema(description = "Flag indicating whether this selection was last selected. This flag is only sent if true.")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    @Nullable
    Boolean lastSelected;
}
