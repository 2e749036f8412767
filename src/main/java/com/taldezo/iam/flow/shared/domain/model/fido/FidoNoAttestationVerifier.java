/*
 * Attestation check selected for FidoNoAttestationVerificationConfig that accepts every
 * attestation object.
 */
package com.taldezo.iam.flow.shared.domain.model.fido;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.factor.application.configuration.fido.FidoNoAttestationVerificationConfig;
import com.taldezo.iam.factor.domain.model.fido.FidoAttestationVerifier;
import com.taldezo.iam.factor.domain.model.fido.registration.FidoAttestationObject;

import jakarta.inject.Inject;

/**
 * A verifier that verifies any FIDO attestation.
 */
@LogicForConfig(FidoNoAttestationVerificationConfig.class)
public final class FidoNoAttestationVerifier implements FidoAttestationVerifier {

    @Inject
    FidoNoAttestationVerifier() {
    }

    @Override
    public boolean verify(FidoAttestationObject attestationObject) {
        // Returns true without reading the attestation object, whatever its content.
        return true;
    }
}
