package com.taldezo.iam.common.application.configuration.event;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;

import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * Event configuration for an event triggered by the adding of a user email address.
 *
 */

@Plugin(
        description = "<p>Event that is published when a new email address has been added to a user.</p>"
                + EmailAddressChangedSubscribedEventConfig.EMAIL_EVENTS_PUBLISHED_LOCATIONS,
        displayName = "Email Address Added"
)
@NoArgsConstructor(force = true)
@Builder
public class EmailAddressAddedSubscribedEventConfig implements LoginappUserSubscribedEventConfig,
        AdminappUserSubscribedEventConfig {
}
