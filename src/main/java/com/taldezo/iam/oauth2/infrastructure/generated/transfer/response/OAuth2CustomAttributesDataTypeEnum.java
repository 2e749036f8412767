/*
 * Holds the JSON:API type string for custom attributes resources. toString returns it instead of
 * the constant name, and the value equals the one in the request-side update enum.
 */
package com.taldezo.iam.oauth2.infrastructure.generated.transfer.response;

public enum OAuth2CustomAttributesDataTypeEnum {

	TYPE("oauth2-session-custom-attributes");

	private final String type;

	OAuth2CustomAttributesDataTypeEnum(String type) {
		this.type = type;
	}

	@Override
	public String toString() {
		return type;
	}
}
