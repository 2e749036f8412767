/*
 * Marks the Airlock 2FA device deletion event as subscribable in both the Loginapp and the
 * Adminapp; it has no fields, so subscribers just select it.
 */
package com.taldezo.iam.common.application.configuration.event;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;

import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(
        description = "Event that is triggered by the deletion of an Airlock 2FA device.",
        displayName = "Airlock 2FA Device Deleted"
)
@NoArgsConstructor(force = true)
@Builder
public class Airlock2FADeviceDeletedSubscribedEventConfig implements LoginappUserSubscribedEventConfig,
        AdminappUserSubscribedEventConfig {
}
