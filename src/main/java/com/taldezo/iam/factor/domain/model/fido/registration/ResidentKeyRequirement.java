package com.taldezo.iam.factor.domain.model.fido.registration;

/**
 * Requirement for creating a resident Public Key Credential by the Client.
 *
 */
public enum ResidentKeyRequirement {
	/**
	 * These values correspond to the WebAuthn resident key requirement of the same names.
	 */
	DISCOURAGED,
	PREFERRED,
	REQUIRED
}
