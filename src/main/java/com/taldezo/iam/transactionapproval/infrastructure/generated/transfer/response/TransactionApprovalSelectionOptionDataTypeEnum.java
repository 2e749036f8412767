/*
 * Single resource type that each selection option resource object starts with in its type field.
 */
package com.taldezo.iam.transactionapproval.infrastructure.generated.transfer.response;

public enum TransactionApprovalSelectionOptionDataTypeEnum {
    TYPE("transaction-approval.selection.option");

    private final String type;

    TransactionApprovalSelectionOptionDataTypeEnum(String type) {
        this.type = type;
    }

    /**
     * Returns the type string, not the name TYPE.
     */
    @Override
    public String toString() {
        return type;
    }
}
