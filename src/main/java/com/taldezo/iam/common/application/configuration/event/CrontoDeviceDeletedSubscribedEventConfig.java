package com.taldezo.iam.common.application.configuration.event;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;

import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * Event config for an event triggered by the deletion of a Cronto device.
 */
@Plugin(
        description = "Event that is triggered by the deletion of an Cronto device.",
        displayName = "Cronto Device Deleted"
)
@NoArgsConstructor(force = true)
@Builder
public class CrontoDeviceDeletedSubscribedEventConfig implements LoginappUserSubscribedEventConfig,
        AdminappUserSubscribedEventConfig {
}
