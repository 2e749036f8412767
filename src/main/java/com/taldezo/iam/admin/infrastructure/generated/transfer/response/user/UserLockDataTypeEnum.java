/*
 * Single-constant enum; toString yields user.lock, while name() remains TYPE.
 */
package com.taldezo.iam.admin.infrastructure.generated.transfer.response.user;

public enum UserLockDataTypeEnum {
	TYPE("user.lock");

	private final String type;

	UserLockDataTypeEnum(String type) {
		this.type = type;
	}

	@Override
	public String toString() {
		return type;
	}
}
