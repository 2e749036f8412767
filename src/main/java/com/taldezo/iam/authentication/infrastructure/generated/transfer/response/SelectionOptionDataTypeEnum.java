/*
 * Holds the single type string for selection option resources, returned by toString.
 */
package com.taldezo.iam.authentication.infrastructure.generated.transfer.response;

public enum SelectionOptionDataTypeEnum {
	TYPE("authentication.selection.option");

	private final String type;

	SelectionOptionDataTypeEnum(String type) {
		this.type = type;
	}

	@Override
	public String toString() {
		return this.type;
	}
}
