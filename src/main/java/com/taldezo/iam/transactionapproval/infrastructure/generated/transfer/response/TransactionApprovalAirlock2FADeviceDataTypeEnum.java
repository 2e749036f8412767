/*
 * Single-constant enum whose toString yields the fixed JSON:API type string of the device resource
 * objects in the collection document.
 */
package com.taldezo.iam.transactionapproval.infrastructure.generated.transfer.response;

public enum TransactionApprovalAirlock2FADeviceDataTypeEnum {
    TYPE("transaction-approval.airlock-2fa.device");

    private final String type;

    TransactionApprovalAirlock2FADeviceDataTypeEnum(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return type;
    }
}
