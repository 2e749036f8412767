/*
 * Immutable response payload describing one phone number a transaction approval can target, with
 * an optional label, a masked number and a default flag; Lombok's @Value makes the fields private
 * and final and generates getters and an all-args constructor.
 */
package com.taldezo.iam.transactionapproval.infrastructure.transfer.response;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import lombok.Value;

@Value
@JsonTypeName(TransactionApprovalMtanTokenData.TRANSACTION_APPROVAL_MTAN_TOKEN_TYPE)
public class TransactionApprovalMtanTokenData {
    public static final String TRANSACTION_APPROVAL_MTAN_TOKEN_TYPE = "transaction-approval.mtan.token";

    @Schema(description = "Optional label of the phone number.")
    String label;

    @NotNull
    @Schema(description = "The phone number with masked digits.")
    String number;

    @Schema(description = "Indicates, whether this is the default number.")
    boolean defaultNumber;
}
