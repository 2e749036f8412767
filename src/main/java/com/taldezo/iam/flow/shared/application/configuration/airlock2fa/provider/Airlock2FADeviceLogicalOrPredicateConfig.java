package com.taldezo.iam.flow.shared.application.configuration.airlock2fa.provider;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

import java.util.List;

import static lombok.AccessLevel.PRIVATE;

/**
 * The {@code Airlock2FADeviceLogicalOrPredicateConfig} is a predicate which returns true when
 * at least one of the configured predicates is true (i.e. combined with logical OR).
 */
@FieldDefaults(level = PRIVATE)
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Plugin(
    displayName = "Logical OR Device Condition",

    description = "Plugin for filtering Airlock 2FA devices. "
        + "It combines the result of the configured predicates using the logical OR operation."
)
public final class Airlock2FADeviceLogicalOrPredicateConfig implements Airlock2FADevicePredicateConfig {

    @PluginListProperty(
        optional = false,
        minElements = 2,
        description = "The results of these predicates will be combined using the logical OR operation."
    )
    List<Airlock2FADevicePredicateConfig> devicePredicates;

}
