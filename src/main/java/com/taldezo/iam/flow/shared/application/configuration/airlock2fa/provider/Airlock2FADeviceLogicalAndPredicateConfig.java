/*
 * Configuration for a composite device condition that joins two or more other device conditions
 * with logical AND. Each child is itself an Airlock2FADevicePredicateConfig, so AND, OR and NOT
 * configs can nest into a tree of conditions. The builder and both constructors let it be made in
 * code or filled by the plugin framework.
 */
package com.taldezo.iam.flow.shared.application.configuration.airlock2fa.provider;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.Singular;
import lombok.experimental.FieldDefaults;

import java.util.List;

import static lombok.AccessLevel.PRIVATE;

/**
 * The {@code Airlock2FADeviceLogicalAndPredicateConfig} is a predicate which returns <b>ONLY</b> true when
 * all configured predicates are true (i.e. combined with logical AND).
 */
@FieldDefaults(level = PRIVATE)
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Plugin(
    displayName = "Logical AND Device Condition",

    description = "Plugin for filtering Airlock 2FA devices. "
        + "It combines the result of the configured predicates using the logical AND operation."
)
public final class Airlock2FADeviceLogicalAndPredicateConfig implements Airlock2FADevicePredicateConfig {

    @PluginListProperty(
        optional = false,
        minElements = 2,
        description = "The results of these predicates will be combined using the logical AND operation."
    )
    @Singular
    List<Airlock2FADevicePredicateConfig> devicePredicates;

}
