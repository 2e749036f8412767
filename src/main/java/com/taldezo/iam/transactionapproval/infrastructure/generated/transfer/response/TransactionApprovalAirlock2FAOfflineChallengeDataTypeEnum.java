/*
 * Single-constant enum whose toString returns the JSON:API type string used as the fixed type of
 * offline challenge resources.
 */
package com.taldezo.iam.transactionapproval.infrastructure.generated.transfer.response;

public enum TransactionApprovalAirlock2FAOfflineChallengeDataTypeEnum {
    TYPE("transaction-approval.airlock-2fa.challenge");

    private final String type;

    TransactionApprovalAirlock2FAOfflineChallengeDataTypeEnum(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return type;
    }
}
