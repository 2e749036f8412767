/*
 * Holds the single type string for an individual secret-question status resource, returned by
 * toString.
 */
package com.taldezo.iam.authentication.infrastructure.generated.transfer.response;

public enum SecretQuestionStatusDataTypeEnum {
	TYPE("authentication.secret-question.status");

	private final String type;

	SecretQuestionStatusDataTypeEnum(String type) {
		this.type = type;
	}

	@Override
	public String toString() {
		return this.type;
	}
}
