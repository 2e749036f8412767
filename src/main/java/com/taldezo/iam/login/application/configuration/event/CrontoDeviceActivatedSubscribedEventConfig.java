package com.taldezo.iam.login.application.configuration.event;

import com.taldezo.iam.common.application.configuration.event.LoginappUserSubscribedEventConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;

import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * Event that is triggered by the activation of a Cronto device.
 */
@NoArgsConstructor
@Plugin(description = "Event that is triggered by the activation of a Cronto device.",
        displayName = "Cronto Device Activated")
@Builder
public class CrontoDeviceActivatedSubscribedEventConfig implements LoginappUserSubscribedEventConfig {
}
