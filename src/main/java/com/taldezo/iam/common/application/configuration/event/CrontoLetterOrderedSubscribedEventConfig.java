package com.taldezo.iam.common.application.configuration.event;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;

import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * Event configuration for an event triggered by the ordering of a Cronto letter
 *
 */
@Plugin(
        description = "Event that is triggered whenever a Cronto letter is ordered for a user. The event is initiated either " +
                "through the Adminapp or through a Cronto Letter Order Step.",
        displayName = "Cronto Letter Ordered"
)
@NoArgsConstructor(force = true)
@Builder
public class CrontoLetterOrderedSubscribedEventConfig implements LoginappUserSubscribedEventConfig,
        AdminappUserSubscribedEventConfig {
}
