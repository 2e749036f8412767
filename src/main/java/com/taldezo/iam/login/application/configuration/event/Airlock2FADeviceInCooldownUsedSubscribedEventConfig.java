package com.taldezo.iam.login.application.configuration.event;

import com.taldezo.iam.common.application.configuration.event.LoginappUserSubscribedEventConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;

import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * Event that is triggered if an Airlock 2FA device is used during its cooldown period.
 */
@NoArgsConstructor
@Plugin(description = "Event that is triggered if an Airlock 2FA device is used during its cooldown period.",
        displayName = "Airlock 2FA Device In Cooldown Used")
@Builder
public class Airlock2FADeviceInCooldownUsedSubscribedEventConfig implements LoginappUserSubscribedEventConfig {
}
