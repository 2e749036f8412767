/*
 * The single JSON:API type for OAuth2 session resources. toString returns oauth2-session instead
 * of TYPE.
 */
package com.taldezo.iam.oauth2.infrastructure.generated.transfer.response;

public enum OAuth2SessionDataTypeEnum {

	TYPE("oauth2-session");

	private final String type;

	OAuth2SessionDataTypeEnum(String type) {
		this.type = type;
	}

	@Override
	public String toString() {
		return type;
	}
}
