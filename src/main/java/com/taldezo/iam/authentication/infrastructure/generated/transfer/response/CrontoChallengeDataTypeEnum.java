/*
 * Holds the one JSON:API type name for Cronto challenge resources and returns it from toString.
 */
package com.taldezo.iam.authentication.infrastructure.generated.transfer.response;

public enum CrontoChallengeDataTypeEnum {
	TYPE("authentication.cronto.challenge");

	private final String type;

	CrontoChallengeDataTypeEnum(String type) {
		this.type = type;
	}

	@Override
	public String toString() {
		return type;
	}
}
