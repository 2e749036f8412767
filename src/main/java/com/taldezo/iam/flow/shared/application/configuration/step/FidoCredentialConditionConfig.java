/*
 * Configuration for a flow condition that checks whether the user has an active FIDO credential,
 * holding only the FIDO settings it uses.
 */
package com.taldezo.iam.flow.shared.application.configuration.step;

import com.taldezo.iam.factor.application.configuration.fido.FidoSettingsConfig;
import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@Builder
@NoArgsConstructor(force = true)
@AllArgsConstructor
@Plugin(displayName = "Has FIDO Credential",
        description = "Condition that decides whether the user has an active FIDO credential.")
@PluginLicenseRestriction(moduleAffiliation = "FIDO")
public class FidoCredentialConditionConfig implements FlowConditionConfig {

    /**
     * Required setting whose annotation links it to the global plugin reference named
     * globalFidoSettings.
     */
    @PluginProperty(
            optional = false,
            displayName = "FIDO Settings",
            description = "Settings for FIDO.",
            globalPluginReference = "globalFidoSettings")
    private FidoSettingsConfig fidoSettings;
}
