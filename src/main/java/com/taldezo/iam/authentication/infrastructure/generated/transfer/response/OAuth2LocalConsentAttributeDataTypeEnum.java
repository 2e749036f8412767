/*
 * Holds the single type string for local OAuth 2 consent resources, returned by toString.
 */
package com.taldezo.iam.authentication.infrastructure.generated.transfer.response;

public enum OAuth2LocalConsentAttributeDataTypeEnum {
	TYPE("authentication.oauth2.consent.local");

	private final String type;

	OAuth2LocalConsentAttributeDataTypeEnum(String type) {
		this.type = type;
	}

	@Override
	public String toString() {
		return this.type;
	}
}
