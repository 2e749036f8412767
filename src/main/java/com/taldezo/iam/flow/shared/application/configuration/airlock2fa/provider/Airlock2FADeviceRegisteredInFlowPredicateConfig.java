package com.taldezo.iam.flow.shared.application.configuration.airlock2fa.provider;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;

import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

import static lombok.AccessLevel.PRIVATE;

/**
 * The {@code Airlock2FADeviceRegisteredInFlowPredicateConfig} is a predicate which returns true
 * for all devices that have been registered in the current flow.
 */
@FieldDefaults(level = PRIVATE)
@Builder
@NoArgsConstructor
@Plugin(
    displayName = "Device Was Registered In Current Flow Condition",

    description = "Plugin for filtering Airlock 2FA devices. "
        + "It returns true for all devices which have been registered in the current flow."
)
public final class Airlock2FADeviceRegisteredInFlowPredicateConfig implements Airlock2FADevicePredicateConfig {

}
