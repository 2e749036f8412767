package com.taldezo.iam.transactionapproval.health.infrastructure;

import com.taldezo.iam.common.infrastructure.IamRestApplication;

/**
 * Entry point for the transactionapproval internal REST endpoints.
 */
public final class TransactionApprovalHealthRestApplication extends IamRestApplication {

	/** Constructor. */
	public TransactionApprovalHealthRestApplication() {
		// All components come from the definition, which supplies the application name and the
		// extension SPI.
		super(new TransactionApprovalHealthRestApplicationDefinition());
	}
}
