package com.taldezo.iam.flow.shared.application.configuration.cronto;

import com.taldezo.iam.core.misc.cronto.CrontoHandler;
import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import java.time.Duration;

/**
 * Condition to decide whether the user can order a (new) Cronto activation letter.
 *
 * @see CrontoLetterOrderStepConfig
 */
@Plugin(description = "A condition to decide whether a user can order a (new) Cronto activation letter.")
@PluginLicenseRestriction(moduleAffiliation = "Cronto")
@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public final class CrontoLetterOrderConditionConfig implements FlowConditionConfig {

    /**
     * Plugin for the handling of all Cronto-specific actions.
     */
    @PluginProperty(description = "Plugin to handle all Cronto-specific actions.", optional = false,
            globalPluginReference = "globalCrontoSettings")
    private CrontoHandler crontoHandler;

    /**
     * Defines, if only users that have already been enrolled with a Cronto account, can order letters.
     */
    @BooleanProperty(
            description = "If enabled, only users that already have a Cronto account are allowed to order an "
                    + "activation letter.",
            optional = true, defaultValue = "true")
    private boolean crontoAccountRequired;

    /**
     * Defines, if only users that have already been issued a Cronto activation letter, can order a letter.
     */
    @BooleanProperty(
            description = "If enabled, only users that already have a Cronto activation letter are allowed to order "
                    + "a new letter.",
            optional = true, defaultValue = "false")
    private boolean crontoLetterRequired;

    /**
     * Defines the minimal duration that must at least have expired after the last order of a Cronto activation letter,
     * before an additional letter is allowed to be ordered.
     */
    @IntegerProperty(
            description = "<p>Number of hours that must at least have passed since the last Cronto activation letter "
                    + "has been ordered.</p><p>By setting this value to 0, no waiting time until an additional letter "
                    + "can be ordered is required. However, it is recommended to set a different value to prevent a "
                    + "letter being ordered while another one is still being printed or being delivered.</p>",
            displayName = "Minimum Letter Order Interval [h]", optional = true,
            minValue = 0, defaultValue = 24, exampleValues = { 12, 24, 48 })
    private int minimalLetterOrderInterval;

    public Duration getMinimalLetterOrderInterval() {
        // Hours widen to long here, so no int overflow occurs. For example, 24 gives PT24H (86,400
        // seconds), and 0 gives Duration.ZERO, meaning no waiting time between orders.
        return Duration.ofHours(minimalLetterOrderInterval);
    }

}
