package com.taldezo.iam.transactionapproval.health.infrastructure;

import com.taldezo.iam.common.api.infrastructure.ApplicationExtension;

/**
 * Extension (SPI) for interface of transactionapproval internal REST endpoints.
 */
public interface TransactionApprovalHealthExtension extends ApplicationExtension {
	// no methods
}
