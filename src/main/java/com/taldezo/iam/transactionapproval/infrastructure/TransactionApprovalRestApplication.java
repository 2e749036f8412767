package com.taldezo.iam.transactionapproval.infrastructure;

import com.taldezo.iam.common.infrastructure.IamRestApplication;

/**
 * Entry point for the Transaction Approval (TA) REST endpoints.
 */
public final class TransactionApprovalRestApplication extends IamRestApplication {

	/**
	 * Constructs a new application context for the endpoints of the Transaction Approval module.
	 */
	public TransactionApprovalRestApplication() {
		// Everything specific to Transaction Approval comes from the definition. This class only
		// passes it to IamRestApplication.
		super(new TransactionApprovalRestApplicationDefinition());
	}
}
