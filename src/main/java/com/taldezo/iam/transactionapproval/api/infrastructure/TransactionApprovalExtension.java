package com.taldezo.iam.transactionapproval.api.infrastructure;

import com.taldezo.iam.common.api.infrastructure.ApplicationExtension;

/**
 * An extension for transaction approval.
 */
public interface TransactionApprovalExtension extends ApplicationExtension {

}
