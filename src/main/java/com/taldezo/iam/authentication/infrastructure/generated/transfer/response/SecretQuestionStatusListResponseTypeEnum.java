/*
 * Holds the single, plural type string for secret-question status lists, which toString returns.
 */
package com.taldezo.iam.authentication.infrastructure.generated.transfer.response;

public enum SecretQuestionStatusListResponseTypeEnum {
	TYPE("authentication.secret-questions.status");

	private final String type;

	SecretQuestionStatusListResponseTypeEnum(String type) {
		this.type = type;
	}

	@Override
	public String toString() {
		return this.type;
	}
}
