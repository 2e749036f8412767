/*
 * Supplies the default, fixed list of flow processors for transaction approval flows. No values
 * are configured on the class. getProcessors puts together shared processor configuration
 * constants: one from this package, and the rest from the shared flow processor configurations.
 * TransactionApprovalFlowConfig names this class as the default value of its processors property,
 * so a flow without explicit processors runs this chain.
 */
package com.taldezo.iam.transactionapproval.application.configuration.flow;

import com.taldezo.iam.flow.api.application.configuration.flowprocessor.FlowProcessorConfig;
import com.taldezo.iam.flow.api.application.configuration.flowprocessor.FlowProcessorsConfig;
import com.taldezo.iam.flow.shared.application.configuration.processor.DeviceUsageProcessorConfig;
import com.taldezo.iam.flow.shared.application.configuration.processor.FactorUseReportingProcessorConfig;
import com.taldezo.iam.flow.shared.application.configuration.processor.FailedFactorAttemptsProcessorConfig;
import com.taldezo.iam.flow.shared.application.configuration.processor.RenewSessionIdProcessorConfig;
import com.taldezo.iam.flow.shared.application.configuration.processor.UserIdentificationProcessorConfig;
import com.taldezo.iam.flow.shared.application.configuration.processor.UserValidityProcessorConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;

import lombok.AllArgsConstructor;
import lombok.Builder;

import java.util.List;

/**
 * The numbered list in this description is shown to administrators and mirrors the order returned
 * by getProcessors. Any change to that list should be made in both places so the documentation
 * stays accurate.
 */
@Plugin(description = "<p>This plugin automatically configures a list of essential flow processors, depending on the use case." +
                      " Note that User Enumeration Protection and Temporary Locking cannot be used at the same time." +
                      " Either one of two will be used depending on which one is enabled.</p>" +
                      "<p>The processors are configured in this order:</p>" +
                    "<ol>" +
                        "<li>User Identification Processor</li>" +
                        "<li>Default Transaction Approval Flow Processor</li>" +
                        "<li>Factor Use Reporting Processor</li>" +
                        "<li>Failed Factor Attempts Processor (with strict counting)</li>" +
                        "<li>Renew Session ID Processor</li>" +
                        "<li>User Validity Processor</li>" +
                        "<li>Device Usage Processor</li>" +
                    "</ol>")
@PluginLicenseRestriction(moduleAffiliation = "TransactionApproval")
@Builder
@AllArgsConstructor
public class DefaultTransactionApprovalProcessorsConfig implements FlowProcessorsConfig {


    /**
     * Each call returns a new list holding the same seven shared constants. The order is
     * significant, because the description promises that order: user identification first, then
     * the transaction approval processor, and device usage last.
     */
    @Override
    public List<FlowProcessorConfig> getProcessors(){
        // List.of yields an unmodifiable list that rejects null elements. Callers cannot add,
        // remove or reorder processors, so a custom chain must be supplied as a different
        // FlowProcessorsConfig.
        return List.of(
                UserIdentificationProcessorConfig.USER_IDENTIFICATION_PROCESSOR_CONFIG,
                DefaultTransactionApprovalFlowProcessorConfig.DEFAULT_TRANSACTION_APPROVAL_FLOW_PROCESSOR_CONFIG,
                FactorUseReportingProcessorConfig.FACTOR_USE_REPORTING_PROCESSOR_CONFIG,
                FailedFactorAttemptsProcessorConfig.STRICT_FAILED_FACTORS_COUNTING_PRECESSOR,
                RenewSessionIdProcessorConfig.RENEW_SESSION_ID_PROCESSOR,
                UserValidityProcessorConfig.USER_VALIDITY_PROCESSOR_CONFIG,
                DeviceUsageProcessorConfig.DEVICE_USAGE_PROCESSOR_CONFIG
        );
    }

}
