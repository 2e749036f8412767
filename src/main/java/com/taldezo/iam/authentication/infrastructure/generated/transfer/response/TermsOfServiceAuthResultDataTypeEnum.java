/*
 * Holds the single type string for terms-of-service resources, returned by toString.
 */
package com.taldezo.iam.authentication.infrastructure.generated.transfer.response;

public enum TermsOfServiceAuthResultDataTypeEnum {
	TYPE("authentication.terms-of-service");

	private final String type;

	TermsOfServiceAuthResultDataTypeEnum(String type) {
		this.type = type;
	}

	@Override
	public String toString() {
		return this.type;
	}
}
