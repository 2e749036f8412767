package com.taldezo.iam.factor.domain.model.fido.registration;

import static com.taldezo.iam.base.misc.result.Result.failure;
import static com.taldezo.iam.base.misc.result.Result.result;
import static java.lang.String.format;

import com.taldezo.iam.base.misc.result.Result;

import java.util.Objects;

import org.apache.commons.lang3.Validate;

public final class FidoNewAttestationObjectFactoryImpl implements FidoNewAttestationObjectFactory {

	private final int maximumNumberOfBytes;

	private FidoNewAttestationObjectFactoryImpl(int maximumNumberOfBytes) {
		// Zero is allowed; with a limit of zero, every non-empty attestation object fails the size
		// check.
		Validate.isTrue(maximumNumberOfBytes >= 0);
		this.maximumNumberOfBytes = maximumNumberOfBytes;
	}

	public static FidoNewAttestationObjectFactory fidoNewAttestationObjectFactory(int maximumNumberOfBytes) {
		return new FidoNewAttestationObjectFactoryImpl(maximumNumberOfBytes);
	}

	/**
	 * Creates a {@link FidoAttestationObject} for a potentially unknown attestation object.
	 * 
	 * The attestation object might or might not be invalid and any information from this attestation object must be
	 * treated accordingly.
	 * 
	 * @param attestationObject Attestation object
	 * 
	 * @return Valid {@link FidoAttestationObject} or error
	 */
	@Override
	public Result<FidoAttestationObject, FidoAttestationObjectCreationError> newAttestationObject(byte[] attestationObject) {
		Objects.requireNonNull(attestationObject);
		// The limit is inclusive: a limit of 1024 accepts exactly 1024 bytes and rejects 1025.
		// Only this check produces a failure Result. Unparseable bytes still throw
		// IllegalArgumentException from the FidoAttestationObject constructor.
		if (attestationObject.length > maximumNumberOfBytes) {
			return failure(FidoAttestationObjectCreationError.attestationObjectCreationError(
					format("Attestation object is too long! Expected a maximum of %d bytes, but attestation object contains %d bytes", maximumNumberOfBytes,
																																																  attestationObject.length)));
		}
		// TODO: could do more checks like try and parse the attestation object using Jackson/CBOR
		return result(FidoAttestationObject.attestationObject(attestationObject));
	}

}
