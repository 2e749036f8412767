/*
 * Holds the one JSON:API type name for location interpretation resources and returns it from
 * toString.
 */
package com.taldezo.iam.authentication.infrastructure.generated.transfer.response;

public enum LocationInterpretationDataTypeEnum {
	TYPE("location.interpretation");

	private final String type;

	LocationInterpretationDataTypeEnum(String type) {
		this.type = type;
	}

	@Override
	public String toString() {
		return type;
	}
}
