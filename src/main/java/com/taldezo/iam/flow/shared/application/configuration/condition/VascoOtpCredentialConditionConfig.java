/*
 * Holds the configuration for a flow selection condition: a single required token data provider,
 * exposed as a configurable plugin property. Lombok generates the no-argument, all-argument and
 * builder constructors, and a getter only for that field, so the class carries no logic of its
 * own.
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

@Plugin(
        displayName = "Has Vasco OTP Token",
        description = "Flow selection condition that selects the subflow depending on whether the user has " +
                "an active Vasco OTP token."
)
@PluginLicenseRestriction(moduleAffiliation = "Digipass")
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class VascoOtpCredentialConditionConfig implements FlowConditionConfig {

    /**
     * The property is not optional and is linked to a global plugin reference. Lombok generates no
     * setter, so in code the generated constructor and builder are the only ways to set it.
     */
    @PluginProperty(
            description = "Token Data Provider to load the Vasco tokens.",
            globalPluginReference = "globalTokenDataProvider",
            optional = false
    )
    @Getter
    private TokenDataProvider tokenDataProvider;
}
