/*
 * Configuration for a device condition that inverts exactly one other device condition. A device
 * matches when the wrapped condition does not match. Because the child can be an AND or OR config,
 * NOT can negate a whole group.
 */
package com.taldezo.iam.flow.shared.application.configuration.airlock2fa.provider;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

import static lombok.AccessLevel.PRIVATE;

/**
 * The {@code Airlock2FADeviceLogicalNotPredicateConfig} is a predicate which only returns true when
 * the configured predicate is false and vise versa.
 */
@FieldDefaults(level = PRIVATE)
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Plugin(
    displayName = "Logical NOT Device Condition",

    description = "Plugin for filtering Airlock 2FA devices. "
        + "It negates the result of the configured predicate."
)
public final class Airlock2FADeviceLogicalNotPredicateConfig implements Airlock2FADevicePredicateConfig {

    /**
     * Required single child, unlike the AND and OR configs, which take lists of two or more.
     */
    @PluginProperty(
        optional = false,
        description = "The result of this predicate will be negated."
    )
    Airlock2FADevicePredicateConfig devicePredicate;

}
