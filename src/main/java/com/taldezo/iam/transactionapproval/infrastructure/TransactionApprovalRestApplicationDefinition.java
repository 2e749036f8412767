package com.taldezo.iam.transactionapproval.infrastructure;

import com.taldezo.iam.common.api.infrastructure.ApplicationExtension;
import com.taldezo.iam.common.infrastructure.RestApplicationDefinition;
import com.taldezo.iam.transactionapproval.api.infrastructure.TransactionApprovalExtension;

/**
 * Definition of how to obtain the components of the TA REST application, used in particular by the internal REST server.
 */
public final class TransactionApprovalRestApplicationDefinition extends RestApplicationDefinition {

	/** {@inheritDoc} */
	@Override
	protected String applicationName() {
		// The health application uses the separate name "transaction-approval-health".
		return "transaction-approval";
	}

	/** {@inheritDoc} */
	@Override
	protected Class<? extends ApplicationExtension> applicationExtensionSpi() {
		// Components are contributed only by implementations of this API-level interface, such as
		// MainTransactionApprovalExtension.
		return TransactionApprovalExtension.class;
	}
}
