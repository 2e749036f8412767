/*
 * Declares a property-less config for a device predicate that, per its description, is true only
 * for the most recently registered device.
 */
package com.taldezo.iam.flow.shared.application.configuration.airlock2fa.provider;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;

import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(description = "Plugin for filtering Airlock 2FA devices. It only returns true for the newest device, i.e. the device "
		+ " which has been registered most recently.", displayName = "Most Recently Registered Device Condition")
@Builder
@NoArgsConstructor
public final class Airlock2FAMostRecentlyRegisteredDevicePredicateConfig implements Airlock2FADevicePredicateConfig
{
}
