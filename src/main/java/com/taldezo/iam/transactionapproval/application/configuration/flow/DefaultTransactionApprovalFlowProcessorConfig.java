/*
 * Declares the plugin configuration for the transaction approval flow's own processor. It has no
 * settings, so the whole class is a marker, plus one shared ready-built instance that other
 * configurations can reference.
 */
package com.taldezo.iam.transactionapproval.application.configuration.flow;

import com.taldezo.iam.flow.api.application.configuration.flowprocessor.FlowProcessorConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.framework.application.service.builder.plugin.PluginPropertyBuilderInitializer;

import lombok.AllArgsConstructor;
import lombok.Builder;

@Plugin(displayName = DefaultTransactionApprovalFlowProcessorConfig.DEFAULT_TA_FLOW_PROCESSOR_DISPLAY_NAME,
        description = "Performs basic processing for transaction approval flows.")
@PluginLicenseRestriction(moduleAffiliation = "TransactionApproval")
@Builder
@AllArgsConstructor
public class DefaultTransactionApprovalFlowProcessorConfig implements FlowProcessorConfig {

    public static final String DEFAULT_TA_FLOW_PROCESSOR_DISPLAY_NAME = "Default Transaction Approval Flow Processor";

    /**
     * The shared instance is built through PluginPropertyBuilderInitializer from the Lombok
     * builder rather than by calling the constructor. Every processor list that references it
     * receives this same object.
     */
    public static final DefaultTransactionApprovalFlowProcessorConfig DEFAULT_TRANSACTION_APPROVAL_FLOW_PROCESSOR_CONFIG =
            PluginPropertyBuilderInitializer.builder(DefaultTransactionApprovalFlowProcessorConfigBuilder.class).build();

}
