package com.taldezo.iam.flow.auth.api.infrastructure.generated.transfer.response;

/**
 * Lists the string constants to be found in the type attribute of the authentication flow result data.
 */
public enum AuthenticationFlowResultDataTypeEnum {
	/**
	 * Keep equal to AUTHENTICATION_SESSION_TYPE, the JSON type name of
	 * AuthenticationFlowResultData.
	 */
	TYPE("authentication.session");

	private final String type;

	AuthenticationFlowResultDataTypeEnum(String type) {
		this.type = type;
	}

	/**
	 * Returns the wire value instead of the constant name TYPE.
	 */
	@Override
	public String toString() {
		return type;
	}
}
