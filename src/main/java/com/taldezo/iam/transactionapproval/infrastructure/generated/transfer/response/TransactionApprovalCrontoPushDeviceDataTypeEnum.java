/*
 * Single-constant enum whose toString returns the fixed JSON:API type string of push device
 * resource objects in the collection document.
 */
package com.taldezo.iam.transactionapproval.infrastructure.generated.transfer.response;

public enum TransactionApprovalCrontoPushDeviceDataTypeEnum {
    TYPE("transaction-approval.cronto.push-device");

    private final String type;

    TransactionApprovalCrontoPushDeviceDataTypeEnum(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return type;
    }
}
