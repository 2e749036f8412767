/*
 * Configures a license-restricted condition about activating a Vasco OTP device for the current
 * user. Its single setting is the token data provider used to load tokens, which the annotation
 * binds to a global plugin entry instead of a locally defined provider.
 */
package com.taldezo.iam.flow.shared.application.configuration.condition;

import com.taldezo.iam.core.misc.persistency.token.TokenDataProvider;
import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Plugin(displayName = "Vasco Activation Possible",
        description = "Condition that is fulfilled if the user can activate a Vasco (Digipass) OTP device. "
                + "A Vasco OTP device activation\nis possible when at least one inactive Vasco OTP device is "
                + "assigned to the current user.")
@PluginLicenseRestriction(moduleAffiliation = "Digipass")
@NoArgsConstructor
@AllArgsConstructor
@Builder
public final class VascoActivationPossibleConditionConfig implements FlowConditionConfig {
    /**
     * Required; the global plugin reference binds this property by the name
     * globalTokenDataProvider, so that name must match a configured global plugin.
     */
    @Getter
    @PluginProperty(description = "Plugin to load tokens from persistence.",
            optional = false,
            globalPluginReference = "globalTokenDataProvider")
    private TokenDataProvider tokenDataProvider;

}
