/*
 * Single resource type that the matrix challenge resource object's type field starts with.
 */
package com.taldezo.iam.transactionapproval.infrastructure.generated.transfer.response;

public enum TransactionApprovalMatrixChallengeDataTypeEnum {
    TYPE("transaction-approval.matrix.challenge");

    private final String type;

    TransactionApprovalMatrixChallengeDataTypeEnum(String type) {
        this.type = type;
    }

    /**
     * Returns the type string rather than the name TYPE.
     */
    @Override
    public String toString() {
        return type;
    }
}
