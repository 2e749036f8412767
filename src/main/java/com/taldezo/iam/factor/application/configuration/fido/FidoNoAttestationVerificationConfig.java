/*
 * Turns off attestation verification during FIDO registration, as one
 * FidoAttestationVerifierConfig option that has no properties of its own.
 */
package com.taldezo.iam.factor.application.configuration.fido;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;

import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(
    displayName = FidoNoAttestationVerificationConfig.NONE_FIDO_ATTESTATION_VERIFICATION_PLUGIN_NAME,
    description = "Does not verify the attestation of a FIDO authenticator during registration."
)
@PluginLicenseRestriction(moduleAffiliation = "FIDO")
@Builder
@NoArgsConstructor
public final class FidoNoAttestationVerificationConfig implements FidoAttestationVerifierConfig {

    public static final String NONE_FIDO_ATTESTATION_VERIFICATION_PLUGIN_NAME =
        "None (FIDO Attestation Verification)";
}
