/*
 * Single-constant enum whose toString returns user, not the name TYPE.
 */
package com.taldezo.iam.admin.infrastructure.generated.transfer.response.user;

public enum UserDataTypeEnum {
	TYPE("user");

	private final String type;

	UserDataTypeEnum(String type) {
		this.type = type;
	}

	@Override
	public String toString() {
		return type;
	}
}
