/*
 * Builds the ordered flow processor list for one-shot authentication flows from two boolean
 * switches. It follows the same pattern as DefaultAuthenticationProcessorsConfig but has no
 * CAPTCHA, latest-authentication-feedback or Set UI Tenant ID processor. getProcessors adds the
 * shared configs in a fixed order and inserts login history only when enabled. It picks one of the
 * two prebuilt DefaultAuthenticationProcessorConfig constants from updateLoginStatistics. The
 * result has 8 entries, or 9 with writeLoginHistory on.
 */
package com.taldezo.iam.authentication.application.configuration.processor;

import com.taldezo.iam.flow.api.application.configuration.flowprocessor.FlowProcessorConfig;
import com.taldezo.iam.flow.api.application.configuration.flowprocessor.FlowProcessorsConfig;
import com.taldezo.iam.flow.shared.application.configuration.processor.DeviceUsageProcessorConfig;
import com.taldezo.iam.flow.shared.application.configuration.processor.FactorUseReportingProcessorConfig;
import com.taldezo.iam.flow.shared.application.configuration.processor.FailedFactorAttemptsProcessorConfig;
import com.taldezo.iam.flow.shared.application.configuration.processor.RenewSessionIdProcessorConfig;
import com.taldezo.iam.flow.shared.application.configuration.processor.UserIdentificationProcessorConfig;
import com.taldezo.iam.flow.shared.application.configuration.processor.UserValidityProcessorConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.google.common.collect.ImmutableList;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

import java.util.List;

/**
 * The order listed here mirrors getProcessors, so both need to change together.
 */
@Plugin(description = "<p>This plugin automatically configures a list of essential flow processors"
        + " for one-shot authentication flows.</p>" + "<p>The processors are configured in this order:</p>" + "<ol>"
        + "<li>User Identification Processor</li>" + "<li>Default Authentication Processor</li>"
        + "<li>Factor Use Reporting Processor</li>"
        + "<li>Failed Factor Attempts Processor (with strict counting)</li>" + "<li>Renew Session ID Processor</li>"
        + "<li>User Validity Processor</li>" + "<li>Login History Processor (only if enabled)</li>"
        + "<li>Unlock Attempts Reset Processor</li>" + "<li>Device Usage Processor</li>" + "</ol>",
        displayName = "Default One-Shot Authentication Processors")
@AllArgsConstructor
@NoArgsConstructor
@Builder
@FieldDefaults(level = AccessLevel.PRIVATE)
public final class DefaultOneShotAuthenticationProcessorsConfig implements FlowProcessorsConfig {

    /**
     * Off by default; when on, the login history processor becomes the seventh entry, between user
     * validity and unlock-attempts reset.
     */
    @BooleanProperty(optional = true, defaultValue = "false", description = "If enabled, an entry is added to the login history repository after a successful authentication in an\n"
            + "authentication flow. Within a session, only a single entry is written into the login history database per\n"
            + "successful login, even if a user completes the same or another authentication flow multiple times. This adds the \"Login History Processor\" to the list of authentication processors.")
    boolean writeLoginHistory;

    // must match the name of the writeLoginHistory field
    public static final String WRITE_LOGIN_HISTORY_FIELD = "writeLoginHistory";

    /**
     * This description differs from the shared constant used by the authentication list. The
     * switch still only selects between the same two shared DefaultAuthenticationProcessorConfig
     * instances.
     */
    @BooleanProperty(optional = true, defaultValue = "true", description = "If disabled, the login statistics (timestamps, login counts, etc.) won't be updated.\n")
    boolean updateLoginStatistics;

    /**
     * Builds a new immutable list on each call from the current field values.
     */
    @Override
    public List<FlowProcessorConfig> getProcessors() {
        // ImmutableList.Builder throws on null elements, so each referenced constant must be
        // initialized by the time this runs.
        ImmutableList.Builder<FlowProcessorConfig> processors = ImmutableList.builder();
        // User identification comes first, and the default authentication processor comes second.
        // For example, with updateLoginStatistics false, the NON_UPDATING instance is at position
        // 2.
        processors.add(UserIdentificationProcessorConfig.USER_IDENTIFICATION_PROCESSOR_CONFIG,
                updateLoginStatistics ? DefaultAuthenticationProcessorConfig.UPDATING_DEFAULT_AUTHENTICATION_PROCESSOR
                                      : DefaultAuthenticationProcessorConfig.NON_UPDATING_DEFAULT_AUTHENTICATION_PROCESSOR,
                FactorUseReportingProcessorConfig.FACTOR_USE_REPORTING_PROCESSOR_CONFIG,
                FailedFactorAttemptsProcessorConfig.STRICT_FAILED_FACTORS_COUNTING_PRECESSOR,
                RenewSessionIdProcessorConfig.RENEW_SESSION_ID_PROCESSOR,
                UserValidityProcessorConfig.USER_VALIDITY_PROCESSOR_CONFIG);
        // With writeLoginHistory on, the list grows from 8 to 9 entries.
        if (writeLoginHistory) {
            processors.add(LoginHistoryProcessorConfig.LOGIN_HISTORY_PROCESSOR_CONFIG);
        }
        // Ends with unlock-attempts reset and device usage; unlike the standard authentication
        // list, no Set UI Tenant ID processor follows.
        return processors.add(UnlockAttemptsResetProcessorConfig.UNLOCK_ATTEMPTS_RESET_PROCESSOR_CONFIG,
                DeviceUsageProcessorConfig.DEVICE_USAGE_PROCESSOR_CONFIG).build();
    }
}
