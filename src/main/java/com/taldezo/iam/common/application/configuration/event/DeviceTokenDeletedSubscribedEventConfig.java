package com.taldezo.iam.common.application.configuration.event;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;

import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * Event configuration for an event triggered by the deletion of a Device Token.
 *
 */

@Plugin(
        description = "<p>Event that is triggered by the deletion of a device token.</p>" +
                "<p>Note that when configuring this event within an event subscriber, the loginapp user store will not be used " +
                "to provide context data values. Instead, the user store configured within the loginapp request " +
                "authentication is used.</p>",
        displayName = "Device Token Deleted"
)
@NoArgsConstructor(force = true)
@Builder
public class DeviceTokenDeletedSubscribedEventConfig implements AdminappUserSubscribedEventConfig,
        LoginappUserSubscribedEventConfig {
}
