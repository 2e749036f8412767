/*
 * Fixed resource type that each dynamic-step activation resource object defaults its type field
 * to.
 */
package com.taldezo.iam.transactionapproval.infrastructure.generated.transfer.response;

public enum TransactionApprovalDynamicStepActivationDataTypeEnum {
    TYPE("transaction-approval.dynamic-step");

    private final String type;

    TransactionApprovalDynamicStepActivationDataTypeEnum(String type) {
        this.type = type;
    }

    /**
     * Yields the type string instead of the constant name TYPE.
     */
    @Override
    public String toString() {
        return type;
    }
}
