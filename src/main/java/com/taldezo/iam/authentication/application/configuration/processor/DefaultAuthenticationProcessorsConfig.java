/*
 * Builds the ordered list of flow processor configurations for authentication flows from three
 * boolean switches. getProcessors adds shared, prebuilt processor configs to a Guava ImmutableList
 * builder in a fixed order. The latest-authentication-feedback processor is inserted right after
 * user identification, and the login history processor right after user validity, only when their
 * switches are on. updateLoginStatistics does not create a config; it picks one of the two shared
 * DefaultAuthenticationProcessorConfig constants. The result has 10 entries with both optional
 * switches off and 12 with both on.
 */
package com.taldezo.iam.authentication.application.configuration.processor;

import com.taldezo.iam.flow.api.application.configuration.flowprocessor.FlowProcessorConfig;
import com.taldezo.iam.flow.api.application.configuration.flowprocessor.FlowProcessorsConfig;
import com.taldezo.iam.flow.shared.application.configuration.captcha.CaptchaProcessorConfig;
import com.taldezo.iam.flow.shared.application.configuration.processor.DeviceUsageProcessorConfig;
import com.taldezo.iam.flow.shared.application.configuration.processor.FactorUseReportingProcessorConfig;
import com.taldezo.iam.flow.shared.application.configuration.processor.FailedFactorAttemptsProcessorConfig;
import com.taldezo.iam.flow.shared.application.configuration.processor.RenewSessionIdProcessorConfig;
import com.taldezo.iam.flow.shared.application.configuration.processor.UserIdentificationProcessorConfig;
import com.taldezo.iam.flow.shared.application.configuration.processor.UserValidityProcessorConfig;
import com.taldezo.iam.flow.shared.application.configuration.uitenantid.SetUiTenantIdProcessorConfig;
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
 * The numbered list in this description follows the order built in getProcessors, so a change to
 * either should be made in both.
 */
@Plugin(description = "<p>This plugin automatically configures a list of essential flow processors"
        + " for authentication flows.</p>" + "<p>The processors are configured in this order:</p>" + "<ol>"
        + "<li>CAPTCHA Processor</li>" + "<li>User Identification Processor</li>"
        + "<li>Latest Authentication Feedback Processor (only if enabled)</li>"
        + "<li>Default Authentication Processor</li>" + "<li>Factor Use Reporting Processor</li>"
        + "<li>Failed Factor Attempts Processor (with strict counting)</li>" + "<li>Renew Session ID Processor</li>"
        + "<li>User Validity Processor</li>" + "<li>Login History Processor (only if enabled)</li>"
        + "<li>Unlock Attempts Reset Processor</li>" + "<li>Device Usage Processor</li>"
        + "<li>Set UI Tenant ID Processor</li>" + "</ol>")
@AllArgsConstructor
@NoArgsConstructor
@Builder
@FieldDefaults(level = AccessLevel.PRIVATE)
public final class DefaultAuthenticationProcessorsConfig implements FlowProcessorsConfig {

    /**
     * Off by default; when on, the feedback processor takes position 3, directly after user
     * identification, and moves every later entry down by one.
     */
    @BooleanProperty(description = "If enabled, adds the \"Latest Authentication Feedback Processor\""
            + " to the list of authentication processors."
            + "<br>The latest authentication information is provided in all flow step results (REST responses)"
            + " after successfully identifying the user. In addition, the Loginapp UI displays this information"
            + " on selected second factor pages."
            + "<p><b>Note:</b> If an authentication flow starts with a user identifying step without verification"
            + " of an authentication factor (e.g. password, remember-me cookie, SSO ticket, ...)"
            + " this may lead to unwanted information leakage.</p>",
            optional = true, defaultValue = "false")
    boolean addLatestAuthenticationFeedback;

    /**
     * Off by default; when on, the login history processor is placed after the user validity
     * processor and before the unlock-attempts reset processor.
     */
    @BooleanProperty(description = "If enabled, an entry is added to the login history repository after a successful authentication in an\n"
            + "authentication flow. Within a session, only a single entry is written into the login history database per\n"
            + "successful login, even if a user completes the same or another authentication flow multiple times. This adds the \"Login History Processor\" to the list of authentication processors.",
            optional = true, defaultValue = "false")
    boolean writeLoginHistory;

    // must match the name of the writeLoginHistory field
    public static final String WRITE_LOGIN_HISTORY_FIELD = "writeLoginHistory";

    /**
     * Shares its help text and default with DefaultAuthenticationProcessorConfig, because its
     * value decides which of that class's two prebuilt instances goes into the list.
     */
    @BooleanProperty(description = DefaultAuthenticationProcessorConfig.UPDATE_LOGIN_STATISTICS_PROPERTY_DESCRIPTION,
            defaultValue = "true", optional = true)
    boolean updateLoginStatistics;

    @Override
    public List<FlowProcessorConfig> getProcessors() {
        // ImmutableList.Builder rejects null elements, so every referenced static config must
        // already be initialized when this runs.
        ImmutableList.Builder<FlowProcessorConfig> processors = ImmutableList.builder();
        // CAPTCHA and user identification always come first, ahead of every step that works on the
        // identified user.
        processors.add(CaptchaProcessorConfig.CAPTCHA_PROCESSOR_CONFIG,
                UserIdentificationProcessorConfig.USER_IDENTIFICATION_PROCESSOR_CONFIG);
        if (addLatestAuthenticationFeedback) {
            processors.add(LatestAuthenticationFeedbackProcessorConfig.LATEST_AUTHENTICATION_FEEDBACK_PROCESSOR_CONFIG);
        }
        // Five entries that are always present. For example, with updateLoginStatistics false and
        // the feedback switch off, NON_UPDATING_DEFAULT_AUTHENTICATION_PROCESSOR lands at position
        // 3.
        processors.add(updateLoginStatistics ? DefaultAuthenticationProcessorConfig.UPDATING_DEFAULT_AUTHENTICATION_PROCESSOR
                                             : DefaultAuthenticationProcessorConfig.NON_UPDATING_DEFAULT_AUTHENTICATION_PROCESSOR,
                       FactorUseReportingProcessorConfig.FACTOR_USE_REPORTING_PROCESSOR_CONFIG,
                       FailedFactorAttemptsProcessorConfig.STRICT_FAILED_FACTORS_COUNTING_PRECESSOR,
                       RenewSessionIdProcessorConfig.RENEW_SESSION_ID_PROCESSOR,
                       UserValidityProcessorConfig.USER_VALIDITY_PROCESSOR_CONFIG);
        // With only writeLoginHistory on, the list has 11 entries and the login history processor
        // is eighth.
        if (writeLoginHistory) {
            processors.add(LoginHistoryProcessorConfig.LOGIN_HISTORY_PROCESSOR_CONFIG);
        }
        // add returns the same builder, so build() can be chained, and the returned list cannot be
        // modified.
        return processors.add(UnlockAttemptsResetProcessorConfig.UNLOCK_ATTEMPTS_RESET_PROCESSOR_CONFIG,
                              DeviceUsageProcessorConfig.DEVICE_USAGE_PROCESSOR_CONFIG,
                              SetUiTenantIdProcessorConfig.SET_UI_TENANT_ID_PROCESSOR_CONFIG).build();
    }
}
