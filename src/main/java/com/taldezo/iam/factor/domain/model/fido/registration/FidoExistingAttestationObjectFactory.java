package com.taldezo.iam.factor.domain.model.fido.registration;

/**
 * Returns the object directly rather than a Result, so parse failures surface as exceptions.
 */
public interface FidoExistingAttestationObjectFactory {

	/**
	 * IMPORTANT: Make sure the attestation object has already been successfully validated,
	 * before using this functions as otherwise all kinds of {@link RuntimeException}s might occur.
	 *
	 * @param attestationObject Existing valid attestation object
	 *
	 * @return Resulting {@link FidoAttestationObject}
	 */
	FidoAttestationObject existingAttestationObject(byte[] attestationObject);

}
