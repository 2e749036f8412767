package com.taldezo.iam.transactionapproval.health.infrastructure;

import com.taldezo.iam.common.api.infrastructure.ApplicationExtension;
import com.taldezo.iam.common.infrastructure.RestApplicationDefinition;

/**
 * Definition of how to obtain the components of the transactionapproval internal REST application, used in particular by the internal REST server.
 */
public final class TransactionApprovalHealthRestApplicationDefinition extends RestApplicationDefinition {

	@Override
	protected String applicationName() {
		// This name is distinct from "transaction-approval", which the main Transaction Approval
		// application uses.
		return "transaction-approval-health";
	}

	@Override
	protected Class<? extends ApplicationExtension> applicationExtensionSpi() {
		// Only implementations of this interface contribute components to the health application.
		return TransactionApprovalHealthExtension.class;
	}
}
