/*
 * Empty plugin configuration marking the event published when a user logs in from a new device,
 * with a Lombok builder and no-arg constructor.
 */
package com.taldezo.iam.authentication.application.configuration.newdevice;

import com.taldezo.iam.common.application.configuration.event.LoginappUserSubscribedEventConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;

import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(
        displayName = "Logged in from new Device",
        description = "Event that is published if a user logs in from a new device."
)
@Builder
@NoArgsConstructor
public class LoggedInFromNewDeviceEventConfig implements LoginappUserSubscribedEventConfig {
}
