/*
 * Holds the settings for a flow-selection condition that checks for a Cronto device. It has a
 * required handler and a flag that demands a push-capable device. Lombok generates the getters,
 * builder and constructors.
 */
package com.taldezo.iam.flow.shared.application.configuration.condition;

import com.taldezo.iam.core.misc.cronto.CrontoHandler;
import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Plugin(displayName = "Has Cronto Device",
        description = "Condition that decides whether the user has an active Cronto device.")
@PluginLicenseRestriction(moduleAffiliation = "Cronto")
public final class HasCrontoDeviceConditionConfig implements FlowConditionConfig {

    /**
     * Mandatory and linked to the global plugin reference globalCrontoSettings, the same one the
     * Cronto activation condition uses.
     */
    @PluginProperty(optional = false, description = "Plugin to handle all Cronto-specific actions.",
            globalPluginReference = "globalCrontoSettings")
    private CrontoHandler crontoHandler;

    /**
     * A primitive boolean, so it is false unless set, matching its declared default; the
     * description is HTML, split into two paragraphs.
     */
    @BooleanProperty(optional = true, defaultValue = "false",
            description = "<p>"
                          + "If this flag is set and there is no push-enabled device for the user,"
                          + " authentication is not possible."
                          + "</p>"
                          + "<p>This feature may be used for mobile application logins, where showing a cryptogram on the same device is not appropriate."
                          + "</p>")
    private boolean requirePushDevice;

}
