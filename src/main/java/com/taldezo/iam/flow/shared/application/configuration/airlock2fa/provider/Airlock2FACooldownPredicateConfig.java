/*
 * Holds the Airlock 2FA settings needed by the condition that matches devices in cooldown. The
 * plugin framework fills the single settings property, and the getter hands it out.
 */
package com.taldezo.iam.flow.shared.application.configuration.airlock2fa.provider;

import com.taldezo.iam.factor.application.configuration.airlock2fa.Airlock2FASettings;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

import static lombok.AccessLevel.PRIVATE;

/**
 * The {@code Airlock2FACooldownPredicateConfig} is a predicate which returns true for all devices which are in cooldown.
 */
@FieldDefaults(level = PRIVATE)
@Builder
@AllArgsConstructor
@NoArgsConstructor
@Plugin(
    displayName = "Is In Cooldown Device Condition",

    description = "Plugin for filtering Airlock 2FA devices. "
        + "It returns true in case the device is in cooldown."
)
public final class Airlock2FACooldownPredicateConfig implements Airlock2FADevicePredicateConfig {

    /**
     * Required. The globalPluginReference value names a globally defined settings plugin that this
     * property is tied to.
     */
    @PluginProperty(
        optional = false,
        displayName = "Airlock 2FA Settings",
        description = "Settings of Airlock 2FA.",
        globalPluginReference = "globalAirlock2FASettings"
    )
    Airlock2FASettings airlock2FASettings;

    /**
     * Returns the field as stored. It is null when the object comes from the no-argument
     * constructor, or from a builder that never set the settings, and the framework has not filled
     * it.
     */
    public Airlock2FASettings getAirlock2faSettings() {
        return airlock2FASettings;
    }

}
