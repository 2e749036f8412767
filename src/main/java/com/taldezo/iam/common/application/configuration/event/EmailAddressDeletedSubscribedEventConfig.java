package com.taldezo.iam.common.application.configuration.event;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;

import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * Event configuration for an event triggered by the delete of a user email address.
 *
 */

@Plugin(
        description = "<p>Event that is published when a user's email address has been deleted.</p>"
                + EmailAddressChangedSubscribedEventConfig.EMAIL_EVENTS_PUBLISHED_LOCATIONS,
        displayName = "Email Address Deleted"
)
@NoArgsConstructor(force = true)
@Builder
public class EmailAddressDeletedSubscribedEventConfig implements LoginappUserSubscribedEventConfig,
        AdminappUserSubscribedEventConfig {

}
