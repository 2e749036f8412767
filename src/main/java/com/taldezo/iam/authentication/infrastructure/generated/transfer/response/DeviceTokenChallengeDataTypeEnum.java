/*
 * Holds the one JSON:API type name for device token challenge resources and returns it from
 * toString.
 */
package com.taldezo.iam.authentication.infrastructure.generated.transfer.response;

public enum DeviceTokenChallengeDataTypeEnum {
	TYPE("authentication.device-token.challenge");

	private final String type;

	DeviceTokenChallengeDataTypeEnum(String type) {
		this.type = type;
	}

	@Override
	public String toString() {
		return type;
	}
}
