package com.taldezo.iam.login.application.configuration.event;

import com.taldezo.iam.common.application.configuration.event.LoginappSubscribedEventConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;

import lombok.Builder;
import lombok.NoArgsConstructor;

import java.util.regex.Pattern;

/**
 * <p>Event that is published with every step result during flows, independent of whether the user has been identified or not at event creation time.
 * <p>All configured filters must apply ("AND" logic). To achieve "OR" logic, multiple subscribers can be configured.
 * <p>This plugin is useful for subscribers which do not need user data (e.g. user ID, context data) to be present for their event handling.
 * For example an E-Mail Event Subscriber with a static recipient address.
 * <p>In case user data is required for the event handling, the "Generic Step Result With Identified User" plugin should be used.
 */
@NoArgsConstructor
@Plugin(description =
            "<p>Event that is published with every step result during flows, independent of whether the user has been identified or not at event creation time.</p>\n" +
            "<p>All configured filters must apply (\"AND\" logic). To achieve \"OR\" logic, multiple subscribers can be configured.</p>\n" +
            "<p>This plugin is useful for subscribers which do not need user data (e.g. user ID, context data) to be present for their event handling.\n" +
            "For example an E-Mail Event Subscriber with a static recipient address.</p>" +
            "<p>In case user data is required for the event handling, the \"Generic Step Result With Identified User\" plugin should be used.</p>",
        displayName = GenericStepResultSubscribedEventConfig.GENERIC_STEP_RESULT_PLUGIN_NAME)
public final class GenericStepResultSubscribedEventConfig extends CommonGenericStepResultSubscribedEventConfig implements LoginappSubscribedEventConfig {

    public static final String GENERIC_STEP_RESULT_PLUGIN_NAME = "Generic Step Result";

    /**
     * The builder sits on the constructor rather than the class. This is because a class-level
     * Lombok builder would only see this class's own fields, and all six filters are inherited.
     * Builder method names follow these parameter names.
     */
    @Builder
    public GenericStepResultSubscribedEventConfig(Pattern stepIdFilter,
                                                 Pattern flowIdFilter,
                                                 String flowTypeFilter,
                                                 String resultTypeFilter,
                                                 Pattern nextActionFilter,
                                                 Pattern errorCodeFilter) {
        // Arguments must stay in the base class's field declaration order: step ID, flow ID, flow
        // type, result type, next action, error code.
        super(stepIdFilter, flowIdFilter, flowTypeFilter, resultTypeFilter, nextActionFilter, errorCodeFilter);
    }
}
