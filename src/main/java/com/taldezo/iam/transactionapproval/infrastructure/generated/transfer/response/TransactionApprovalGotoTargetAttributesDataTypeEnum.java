/*
 * Fixed resource type that each goto-target resource object in a collection document defaults to.
 */
package com.taldezo.iam.transactionapproval.infrastructure.generated.transfer.response;

public enum TransactionApprovalGotoTargetAttributesDataTypeEnum {
    TYPE("transaction-approval.goto-target");

    private final String type;

    TransactionApprovalGotoTargetAttributesDataTypeEnum(String type) {
        this.type = type;
    }

    /**
     * Yields the type string, not the name TYPE.
     */
    @Override
    public String toString() {
        return type;
    }
}
