/*
 * Single resource type that each mTAN token resource object in the collection document starts
 * with.
 */
package com.taldezo.iam.transactionapproval.infrastructure.generated.transfer.response;

public enum TransactionApprovalMtanTokenDataTypeEnum {
    TYPE("transaction-approval.mtan.token");

    private final String type;

    TransactionApprovalMtanTokenDataTypeEnum(String type) {
        this.type = type;
    }

    /**
     * Gives the type string, not the name TYPE.
     */
    @Override
    public String toString() {
        return type;
    }
}
