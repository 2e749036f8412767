package com.taldezo.iam.login.application.configuration.event;

import com.taldezo.iam.common.application.configuration.event.LoginappUserSubscribedEventConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;

import lombok.Builder;
import lombok.NoArgsConstructor;

import java.util.regex.Pattern;

/**
 * <p>Event that is published with every step result during flows, only in case the user has been identified at event creation time.
 * <p>All configured filters must apply ("AND" logic). To achieve "OR" logic, multiple subscribers can be configured.
 * <p>This plugin is useful for subscribers which require user data (e.g. user ID, contextData) to be present for their event handling.
 * For example an SMS Event Subscriber sending an SMS to the user's phone number.
 * <p>In case user data is NOT required for the event handling, the "Generic Step Result" plugin can be used.
 */
@NoArgsConstructor
@Plugin(description =
            "<p>Event that is published with every step result during flows, only in case the user has been identified at event creation time.</p>\n" +
            "<p>All configured filters must apply (\"AND\" logic). To achieve \"OR\" logic, multiple subscribers can be configured.</p>\n" +
            "<p>This plugin is useful for subscribers which require user data (e.g. user ID, contextData) to be present for their event handling.\n" +
            "For example an SMS Event Subscriber sending an SMS to the user's phone number.</p>" +
            "<p>In case user data is NOT required for the event handling, the \"Generic Step Result\" plugin can be used.</p>",
        displayName = "Generic Step Result With Identified User")
public final class GenericStepResultWithUserSubscribedEventConfig extends CommonGenericStepResultSubscribedEventConfig implements LoginappUserSubscribedEventConfig {

    public static final String GENERIC_STEP_RESULT_WITH_IDENTIFIED_USER_PLUGIN_NAME = "Generic Step Result With Identified User";

    /**
     * Constructor-level builder, because a class-level Lombok builder would leave out the six
     * inherited filter fields.
     */
    @Builder
    public GenericStepResultWithUserSubscribedEventConfig(Pattern stepIdFilter,
                                                         Pattern flowIdFilter,
                                                         String flowTypeFilter,
                                                         String resultTypeFilter,
                                                         Pattern nextActionFilter,
                                                         Pattern errorCodeFilter) {
        // Order must match the base class's field declaration order. Each adjacent pair has the
        // same type, so a swap compiles without error.
        super(stepIdFilter, flowIdFilter, flowTypeFilter, resultTypeFilter, nextActionFilter, errorCodeFilter);
    }

}
