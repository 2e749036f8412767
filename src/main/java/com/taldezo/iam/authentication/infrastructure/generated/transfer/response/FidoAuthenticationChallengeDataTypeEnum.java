/*
 * Holds the one JSON:API type name for FIDO authentication challenge resources and returns it from
 * toString.
 */
package com.taldezo.iam.authentication.infrastructure.generated.transfer.response;

public enum FidoAuthenticationChallengeDataTypeEnum {
	TYPE("authentication.fido.challenge");

	private final String type;

	FidoAuthenticationChallengeDataTypeEnum(String type) {
		this.type = type;
	}

	@Override
	public String toString() {
		return type;
	}
}
