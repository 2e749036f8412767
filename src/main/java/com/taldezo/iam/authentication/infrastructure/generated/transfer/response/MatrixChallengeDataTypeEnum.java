/*
 * Holds the one JSON:API type name for matrix challenge resources and returns it from toString.
 */
package com.taldezo.iam.authentication.infrastructure.generated.transfer.response;

public enum MatrixChallengeDataTypeEnum {
	TYPE("authentication.matrix.challenge");

	private final String type;

	MatrixChallengeDataTypeEnum(String type) {
		this.type = type;
	}

	@Override
	public String toString() {
		return type;
	}
}
