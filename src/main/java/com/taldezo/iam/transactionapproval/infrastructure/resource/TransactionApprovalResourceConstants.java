/*
 * Holds shared string constants for the transaction approval resources and cannot be instantiated.
 */
package com.taldezo.iam.transactionapproval.infrastructure.resource;

public final class TransactionApprovalResourceConstants {

    public static final String JSON_API_ID_DESCRIPTION = "Transaction approval session identifier";

    private TransactionApprovalResourceConstants() {
        throw new AssertionError();
    }
}
