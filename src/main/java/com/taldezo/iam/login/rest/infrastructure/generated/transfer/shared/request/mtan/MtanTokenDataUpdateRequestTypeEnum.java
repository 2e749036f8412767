/*
 * Holds the single resource type string for mTAN token update requests; toString returns that
 * string instead of the constant name TYPE.
 */
package com.taldezo.iam.login.rest.infrastructure.generated.transfer.shared.request.mtan;

public enum MtanTokenDataUpdateRequestTypeEnum {

	TYPE("my.token.mtan.update");


	private final String type;


	private MtanTokenDataUpdateRequestTypeEnum(String type) {
		this.type = type;
	}

	@Override
	public String toString() {
		return type;
	}

}
