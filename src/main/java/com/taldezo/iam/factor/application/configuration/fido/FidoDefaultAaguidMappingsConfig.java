/*
 * Selects the built-in list of known authenticators as the AAGUID mapping source. The class
 * carries no properties, so choosing this plugin is the whole configuration.
 */
package com.taldezo.iam.factor.application.configuration.fido;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;

import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(
    displayName = FidoDefaultAaguidMappingsConfig.KNOWN_FIDO_AUTHENTICATORS_DISPLAY_NAME,
    description = "Provides a pre-defined list of known FIDO authenticators," +
        " where each AAGUID is mapped to a make and model." +
        " For example, the AAGUID \"dd4ec289-e01d-41c9-bb89-70fa845d4bf2\" is mapped to \"iCloud Keychain (Managed)\"." +
        " The provided list does not aim to be complete nor current."
)
@PluginLicenseRestriction(moduleAffiliation = "FIDO")
@Builder
@NoArgsConstructor
public final class FidoDefaultAaguidMappingsConfig implements FidoAaguidMappingsConfig {

    public static final String KNOWN_FIDO_AUTHENTICATORS_DISPLAY_NAME = "FIDO Default AAGUID Mappings";
}
