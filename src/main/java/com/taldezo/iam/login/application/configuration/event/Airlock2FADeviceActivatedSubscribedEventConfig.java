package com.taldezo.iam.login.application.configuration.event;

import com.taldezo.iam.common.application.configuration.event.LoginappUserSubscribedEventConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;

import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * Event that is triggered by the activation of an Airlock 2FA device.
 */
@NoArgsConstructor
@Plugin(description = "Event that is triggered by an activation of an Airlock 2FA device.",
        displayName = "Airlock 2FA Device Activated")
@Builder
public class Airlock2FADeviceActivatedSubscribedEventConfig implements LoginappUserSubscribedEventConfig {
}
