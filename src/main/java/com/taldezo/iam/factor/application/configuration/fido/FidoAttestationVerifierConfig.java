package com.taldezo.iam.factor.application.configuration.fido;

/**
 * Marker type of the configs of the verifiers that decide whether the attestation of a FIDO authenticator is
 * acceptable for registration.
 */
public interface FidoAttestationVerifierConfig {

}
