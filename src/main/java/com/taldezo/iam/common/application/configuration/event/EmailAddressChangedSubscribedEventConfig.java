/*
 * Configures subscription to email address change events in the Loginapp and the Adminapp, and
 * holds the shared text that the added, changed and deleted email event configs append to their
 * descriptions.
 */
package com.taldezo.iam.common.application.configuration.event;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;

import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * Event configuration for an event triggered by the change of a user email address.
 *
 */

@Plugin(
        description = "<p>Event that is published when a user's email address has been changed.</p>"
                + EmailAddressChangedSubscribedEventConfig.EMAIL_EVENTS_PUBLISHED_LOCATIONS,
        displayName = "Email Address Changed"
)
@NoArgsConstructor(force = true)
@Builder
public class EmailAddressChangedSubscribedEventConfig implements LoginappUserSubscribedEventConfig,
        AdminappUserSubscribedEventConfig {

    static final String EMAIL_EVENTS_PUBLISHED_LOCATIONS = "<p>This event is published in Loginapp flows by the \"Apply Email" +
            " Change\" handler\n" +
            "and in the Adminapp by Generic Token Controllers for tokens with \"EMAIL\" as Token Event Type\n" +
            "and by profile items of type \"Email User Profile Item\".</p>";

}
