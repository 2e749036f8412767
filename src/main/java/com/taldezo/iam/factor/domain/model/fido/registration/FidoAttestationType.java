package com.taldezo.iam.factor.domain.model.fido.registration;

/**
 * Specifies the way in which the Relying Party wants to receive the
 * attestation statement.
 *
 */
public enum FidoAttestationType {
	/**
	 * These values correspond to the WebAuthn attestation conveyance preferences of the same
	 * names.
	 */
	DIRECT,
	INDIRECT,
	NONE
}
