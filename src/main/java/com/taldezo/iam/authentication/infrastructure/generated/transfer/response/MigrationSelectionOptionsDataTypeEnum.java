/*
 * Holds the single type string that migration selection option resources carry, returned by
 * toString.
 */
package com.taldezo.iam.authentication.infrastructure.generated.transfer.response;

public enum MigrationSelectionOptionsDataTypeEnum {
	TYPE("authentication.migration.option");

	private final String type;

	MigrationSelectionOptionsDataTypeEnum(String type) {
		this.type = type;
	}

	@Override
	public String toString() {
		return this.type;
	}
}
