/*
 * Configuration for the handler that applies a pending FIDO credential display name change and
 * persists the new name. A license restriction ties it to the FIDO module. It carries only the
 * FIDO settings, and Lombok supplies the getters, a builder, and both an empty and an all-fields
 * constructor.
 */
package com.taldezo.iam.flow.shared.application.configuration.step;

import com.taldezo.iam.factor.application.configuration.fido.FidoSettingsConfig;
import com.taldezo.iam.flow.shared.application.configuration.step.apply.ApplyChangeHandlerConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Plugin(displayName = ApplyFidoCredentialDisplayNameChangeConfig.APPLY_FIDO_CREDENTIAL_DISPLAY_NAME_CHANGE,
    description = "Applies the \"FIDO Credential Display Name Change\" change. Persists the new display name.")
@PluginLicenseRestriction(moduleAffiliation = "FIDO")
@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public final class ApplyFidoCredentialDisplayNameChangeConfig implements ApplyChangeHandlerConfig {

    public static final String APPLY_FIDO_CREDENTIAL_DISPLAY_NAME_CHANGE =
        "Apply FIDO Credential Display Name Change";

    /**
     * Mandatory; globalPluginReference links the property to the shared settings named
     * globalFidoSettings.
     */
    @PluginProperty(displayName = "FIDO Settings",
        description = "Settings for FIDO.",
        globalPluginReference = "globalFidoSettings",
        optional = false)
    private FidoSettingsConfig fidoSettings;

}
