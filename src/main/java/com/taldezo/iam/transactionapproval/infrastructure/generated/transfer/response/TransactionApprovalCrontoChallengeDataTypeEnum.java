/*
 * Single-constant enum whose toString gives the JSON:API type string serving as the fixed type of
 * challenge resources.
 */
package com.taldezo.iam.transactionapproval.infrastructure.generated.transfer.response;

public enum TransactionApprovalCrontoChallengeDataTypeEnum {
    TYPE("transaction-approval.cronto.challenge");

    private final String type;

    TransactionApprovalCrontoChallengeDataTypeEnum(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return type;
    }
}
