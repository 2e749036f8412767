package com.taldezo.iam.login.application.configuration.event;

import com.taldezo.iam.common.application.configuration.event.LoginappUserSubscribedEventConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;

import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * Event that is triggered by the registration of a device token.
 * <br><br>
 * Note that when configuring this event within an event subscriber, the loginapp user store will not be used to
 * provide context data values. Instead, the user store configured within the loginapp request authentication is
 * used.
 */
@NoArgsConstructor
@Plugin(description = "<p>Event that is triggered by the registration of a device token.</p><p>Note that when " +
                      "configuring this event within an event subscriber, the loginapp user store will not be used " +
                      "to provide context data values. Instead, the user store configured within the loginapp " +
                      "request authentication is used.</p>",
        displayName = "Device Token Registered")
@Builder
public class DeviceTokenRegisteredSubscribedEventConfig implements LoginappUserSubscribedEventConfig {
}
