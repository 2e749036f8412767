package com.taldezo.iam.flow.shared.application.configuration.airlock2fa.provider;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;

import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

import static lombok.AccessLevel.PRIVATE;

/**
 * The {@code Airlock2FAAppDevicePredicateConfig} is a predicate which returns true for all app devices.
 * App devices are Android and iOS devices.
 */
@FieldDefaults(level = PRIVATE)
@Builder
@NoArgsConstructor
@Plugin(
    displayName = "Is App Device Condition",

    description = "Plugin for filtering Airlock 2FA devices. "
        + "It returns true in case the type of the device is an app such as Android or iOS."
)
public final class Airlock2FAAppDevicePredicateConfig implements Airlock2FADevicePredicateConfig {

}
