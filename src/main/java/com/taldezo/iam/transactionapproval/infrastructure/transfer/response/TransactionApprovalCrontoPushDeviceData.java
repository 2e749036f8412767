/*
 * Immutable response payload for one Cronto push device, holding its ID, label and default flag
 * and set through the all-arguments constructor.
 */
package com.taldezo.iam.transactionapproval.infrastructure.transfer.response;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.Value;

@AllArgsConstructor
@Value
@JsonTypeName(TransactionApprovalCrontoPushDeviceData.TRANSACTION_APPROVAL_CRONTO_PUSH_DEVICE_TYPE)
public class TransactionApprovalCrontoPushDeviceData {

    public static final String TRANSACTION_APPROVAL_CRONTO_PUSH_DEVICE_TYPE = "transaction-approval.cronto.push-device";

    @Schema(description = "The device ID.")
    @NonNull String id;

    @Schema(description = "Label of the push device.")
    @NonNull String label;

    @Schema(description = "Indicates, whether this is the default device.")
    boolean defaultDevice;
}
