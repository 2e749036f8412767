package com.taldezo.iam.factor.domain.model.fido.registration;

/**
 * User verification preference of the Relying Party.
 *
 */
public enum FidoUserVerificationPreference {
	/**
	 * These values correspond to the WebAuthn user verification requirement of the same names.
	 */
	REQUIRED,
	PREFERRED,
	DISCOURAGED
}
