/*
 * Single-constant enum holding the JSON:API type string of the mobile-only challenge resource,
 * returned by toString for serialization.
 */
package com.taldezo.iam.transactionapproval.infrastructure.generated.transfer.response;

public enum TransactionApprovalAirlock2FAMobileOnlyChallengeDataTypeEnum {
    TYPE("transaction-approval.airlock-2fa.mobile-only.challenge");

    private final String type;

    TransactionApprovalAirlock2FAMobileOnlyChallengeDataTypeEnum(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return type;
    }
}
