/*
 * Holds the one JSON:API type name for FIDO registration challenge resources and returns it from
 * toString.
 */
package com.taldezo.iam.authentication.infrastructure.generated.transfer.response;

public enum FidoRegistrationAuthenticationChallengeDataTypeEnum {
	TYPE("authentication.fido.registration.challenge");

	private final String type;

	FidoRegistrationAuthenticationChallengeDataTypeEnum(String type) {
		this.type = type;
	}

	@Override
	public String toString() {
		return type;
	}
}
