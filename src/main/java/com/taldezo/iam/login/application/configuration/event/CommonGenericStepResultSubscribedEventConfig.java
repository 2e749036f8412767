/*
 * Holds the optional filters shared by the two generic step result event configurations, which
 * hand all six values to this class through the all-arguments constructor. The step ID, flow ID,
 * next action and error code filters are compiled regex patterns, while the flow type and result
 * type filters are plain strings limited to the allowed values in their annotations. Any field may
 * stay null when unconfigured, and each getter wraps its field in an Optional so callers can tell
 * an unset filter from a set one.
 */
package com.taldezo.iam.login.application.configuration.event;

import com.taldezo.iam.plugin.api.annotation.property.RegexProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

import java.util.Optional;
import java.util.regex.Pattern;

/**
 * Lombok orders the generated constructor's parameters by field declaration order, which is the
 * order subclasses pass to super, so reordering fields would shift arguments between same-typed
 * filters.
 */
@AllArgsConstructor
@NoArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE)
public abstract class CommonGenericStepResultSubscribedEventConfig {

    @RegexProperty(description = "If configured, the subscriber is only notified of events that have a step ID and whose step ID matches the defined pattern.",
                   displayName = "Step ID Filter",
                   optional = true)
    Pattern stepIdFilter;

    @RegexProperty(description = "If configured, the subscriber is only notified of events whose flow ID (or application ID in case of an authentication flow) matches the defined pattern.",
                   displayName = "Flow ID Filter",
                   optional = true)
    Pattern flowIdFilter;

    @StringProperty(description = "If configured, the subscriber is only notified of events from flows of the configured type.",
                    allowedValues = {"Authentication and Authorization", "Public Self-Service", "Protected Self-Service", "User Self-Registration"},
                    optional = true)
    String flowTypeFilter;

    @StringProperty(description = "If configured, the subscriber is only notified of events if the step result is of the configured type.",
                    allowedValues = {"SUCCESS", "STAY", "SKIP", "FAIL", "FAIL_RETRY", "SUBFLOW_SELECTED", "GOTO", "FAIL_GOTO", "INTERNAL_ERROR"},
                    optional = true)
    String resultTypeFilter;

    @RegexProperty(description = "If configured, the subscriber is only notified of events that have a \"next step action\" code and if this code matches the configured pattern.",
                   exampleValues = {"PASSWORD_REQUIRED", ".*_REQUIRED"},
                   optional = true)
    Pattern nextActionFilter;

    @RegexProperty(description = "If configured, the subscriber is only notified of events that have an error code code and if this code matches the configured pattern.",
                   exampleValues = {"USERNAME_PASSWORD_WRONG", ".*_PASSWORD_.*"},
                   optional = true)
    Pattern errorCodeFilter;

    /**
     * Empty when no pattern was configured, as after the no-argument constructor.
     */
    public Optional<Pattern> getStepIdFilter() {
        return Optional.ofNullable(this.stepIdFilter);
    }

    public Optional<Pattern> getFlowIdFilter() {
        return Optional.ofNullable(flowIdFilter);
    }

    public Optional<String> getFlowTypeFilter() {
        return Optional.ofNullable(flowTypeFilter);
    }

    /**
     * Holds a raw string such as FAIL_RETRY, not a parsed type.
     */
    public Optional<String> getResultTypeFilter() {
        return Optional.ofNullable(resultTypeFilter);
    }

    public Optional<Pattern> getNextActionFilter() {
        return Optional.ofNullable(nextActionFilter);
    }

    public Optional<Pattern> getErrorCodeFilter() {
        return Optional.ofNullable(errorCodeFilter);
    }
}
