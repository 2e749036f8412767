package com.taldezo.iam.factor.domain.model.fido.registration;

import java.util.Objects;

public final class FidoExistingAttestationObjectFactoryImpl implements FidoExistingAttestationObjectFactory {

	/**
	 * Has no state. Instances are obtained through fidoExistingAttestationObjectFactory().
	 */
	private FidoExistingAttestationObjectFactoryImpl() {
	}

	public static FidoExistingAttestationObjectFactory fidoExistingAttestationObjectFactory() {
		return new FidoExistingAttestationObjectFactoryImpl();
	}

	/**
	 * IMPORTANT: Make sure the attestation object has already been successfully validated,
	 * before using this functions as otherwise all kinds of {@link RuntimeException}s might occur.
	 *
	 * @param attestationObject Existing valid attestation object
	 *
	 * @return Resulting {@link FidoAttestationObject}
	 */
	@Override
	public FidoAttestationObject existingAttestationObject(byte[] attestationObject) {
		// Null input throws NullPointerException. Unparseable bytes throw IllegalArgumentException
		// from the constructor. No size limit is applied here.
		Objects.requireNonNull(attestationObject);
		return FidoAttestationObject.attestationObject(attestationObject);
	}

}
