/*
 * The single JSON:API type for origin check resources. toString returns oidc-origin-check rather
 * than the constant name TYPE.
 */
package com.taldezo.iam.oauth2.infrastructure.generated.transfer.response;

public enum OpenIdConnectOriginCheckDataTypeEnum {

	TYPE("oidc-origin-check");

	private final String type;

	OpenIdConnectOriginCheckDataTypeEnum(String type) {
		this.type = type;
	}

	@Override
	public String toString() {
		return type;
	}
}
