/*
 * Holds the one flow result type tag; toString returns the tag text instead of the constant name.
 */
package com.taldezo.iam.transactionapproval.api.infrastructure.generated.transfer.response;

/**
 * Type of the flow result
 *
 */
public enum TransactionApprovalFlowResultDataTypeEnum {
  TYPE("transaction-approval.session");

  private final String type;

  TransactionApprovalFlowResultDataTypeEnum(String type) {
    this.type = type;
  }

  @Override
  public String toString() {
    return type;
  }
}
