/*
 * Holds the single type string for user-data edit item info resources, which toString returns
 * unchanged.
 */
package com.taldezo.iam.authentication.infrastructure.generated.transfer.response;

public enum UserDataEditItemInfoAuthResponseAttributesDataTypeEnum {
	TYPE("authentication.data-edit-item-info");

	private final String type;

	UserDataEditItemInfoAuthResponseAttributesDataTypeEnum(String type) {
		this.type = type;
	}

	@Override
	public String toString() {
		return this.type;
	}
}
