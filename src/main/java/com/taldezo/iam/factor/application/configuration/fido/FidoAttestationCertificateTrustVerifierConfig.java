/*
 * Configures attestation verification by trusted certificates: which key store holds the accepted
 * manufacturers' root certificates, and how long an authenticator's presented chain may be. It is
 * one kind of FidoAttestationVerifierConfig. The verifier reads the store and the chain limit
 * through the two getters.
 */
package com.taldezo.iam.factor.application.configuration.fido;

import com.taldezo.iam.core.misc.util.crypto.keystore.KeystoreConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import java.security.KeyStore;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * Accepts a FIDO authenticator only if its attestation certificate chains up to a certificate in the configured
 * key store.
 */
@Plugin(
    displayName = "FIDO Attestation Certificate Trust Verification",
    description = "Verifies that the attestation certificate of a FIDO authenticator (attestation formats 'packed' and "
        + "'fido-u2f') chains up to one of the trusted certificates in the configured key store."
)
@PluginLicenseRestriction(moduleAffiliation = "FIDO")
@Builder
@NoArgsConstructor
@AllArgsConstructor
public final class FidoAttestationCertificateTrustVerifierConfig implements FidoAttestationVerifierConfig {

    @PluginProperty(
        displayName = "Trusted Certificates",
        description = "Key store holding the trusted (root) certificates of the accepted FIDO authenticator manufacturers.",
        optional = false)
    private KeystoreConfig keyStore;

    /**
     * The default of 5 and the minimum of 1 apply to values read by the plugin framework. The
     * builder and the no-args constructor leave 0 unless a value is set.
     */
    @IntegerProperty(
        description = "Maximum number of certificates in the attestation certificate chain presented by a FIDO authenticator.",
        optional = true,
        defaultValue = 5,
        minValue = 1,
        exampleValues = {3, 5})
    private int maximumCertificateChainLength;

    public KeyStore getKeyStore() {
        // Each call delegates to loadKeystore of the configured KeystoreConfig; this class keeps
        // no loaded KeyStore of its own.
        return keyStore.loadKeystore();
    }

    public int getMaximumCertificateChainLength() {
        return maximumCertificateChainLength;
    }
}
