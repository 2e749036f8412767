/*
 * Configures a value map provider that has no settings of its own and supplies the key-value pairs
 * submitted in the transaction approval parameter step; its license restriction limits it to the
 * TransactionApproval module.
 */
package com.taldezo.iam.transactionapproval.application.configuration.parameter;

import com.taldezo.iam.flow.api.application.configuration.valueprovider.ValueMapProviderConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;

import lombok.Builder;
import lombok.NoArgsConstructor;

@Builder
@NoArgsConstructor
@Plugin(displayName = "Transaction Approval Parameters Map",
		description = "Provides all the key-value pairs that were previously submitted in the Transaction Approval Parameter Step.")
@PluginLicenseRestriction(moduleAffiliation = "TransactionApproval")
public class TransactionApprovalParametersValueMapProviderConfig implements ValueMapProviderConfig {
}
