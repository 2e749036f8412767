/*
 * Holds the single JSON:API type string for OAuth2 session update requests. toString returns that
 * string, not the constant name TYPE.
 */
package com.taldezo.iam.oauth2.infrastructure.generated.transfer.request;

public enum OAuth2SessionUpdateRequestTypeEnum {

	TYPE("oauth2-session-custom-attributes");

	private final String type;

	OAuth2SessionUpdateRequestTypeEnum(String type) {
		this.type = type;
	}

	@Override
	public String toString() {
		return type;
	}
}
