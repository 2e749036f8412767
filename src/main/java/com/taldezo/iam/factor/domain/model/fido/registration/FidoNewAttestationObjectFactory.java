package com.taldezo.iam.factor.domain.model.fido.registration;

import com.taldezo.iam.base.misc.result.Result;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import org.apache.commons.lang3.Validate;

/**
 * A size rejection is returned as a Result failure instead of being thrown.
 */
public interface FidoNewAttestationObjectFactory {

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
	Result<FidoAttestationObject, FidoAttestationObjectCreationError> newAttestationObject(byte[] attestationObject);

	@Getter
	@EqualsAndHashCode
	@ToString
	final class FidoAttestationObjectCreationError {

		private final String message;

		private FidoAttestationObjectCreationError(String message) {
			Validate.notBlank(message);
			this.message = message;
		}

		public static FidoAttestationObjectCreationError attestationObjectCreationError(String message) {
			return new FidoAttestationObjectCreationError(message);
		}

	}

}
