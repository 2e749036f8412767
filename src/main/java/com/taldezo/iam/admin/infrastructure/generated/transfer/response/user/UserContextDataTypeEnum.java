/*
 * Single-constant enum; toString gives user.context-data, while name() stays TYPE.
 */
package com.taldezo.iam.admin.infrastructure.generated.transfer.response.user;

public enum UserContextDataTypeEnum {
	TYPE("user.context-data");

	private final String type;

	UserContextDataTypeEnum(String type) {
		this.type = type;
	}

	@Override
	public String toString() {
		return type;
	}
}
