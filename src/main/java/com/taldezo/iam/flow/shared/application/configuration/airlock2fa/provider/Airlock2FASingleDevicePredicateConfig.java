/*
 * Declares a property-less config for a device predicate that, per its description, is true when
 * the device is the only one in the list being filtered; the providers negate it to spare the last
 * device.
 */
package com.taldezo.iam.flow.shared.application.configuration.airlock2fa.provider;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;

import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(description = "Plugin for filtering Airlock 2FA devices. It returns true in case the device under test is the one and "
		+ "only device in the list of devices this filter is currently applied on"
		+ ".<p>An example use case where this predicate can be used is when trying to delete the device used for login unless it is the last device.</p>",
		displayName = "Is Single Device Condition")
@Builder
@NoArgsConstructor
public final class Airlock2FASingleDevicePredicateConfig implements Airlock2FADevicePredicateConfig
{
}
