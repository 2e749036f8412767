/*
 * Single-constant enum whose toString returns user.account-link instead of the constant name TYPE.
 */
package com.taldezo.iam.admin.infrastructure.generated.transfer.response.user;

public enum UserAccountLinkDataTypeEnum {
	TYPE("user.account-link");

	private final String type;

	UserAccountLinkDataTypeEnum(String type) {
		this.type = type;
	}

	@Override
	public String toString() {
		return type;
	}
}
