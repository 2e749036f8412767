package com.taldezo.iam.flow.shared.application.configuration.airlock2fa.provider;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;

import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

import static lombok.AccessLevel.PRIVATE;

/**
 * The {@code Airlock2FAHardwareDevicePredicateConfig} is a predicate which returns true for all hardware devices.
 */
@FieldDefaults(level = PRIVATE)
@Builder
@NoArgsConstructor
@Plugin(
    displayName = "Is Hardware Device Condition",

    description = "Plugin for filtering Airlock 2FA devices. "
        + "It returns true in case the device is a hardware device."
)
public final class Airlock2FAHardwareDevicePredicateConfig implements Airlock2FADevicePredicateConfig {

}
