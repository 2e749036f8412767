/*
 * Holds the one JSON:API type name for Cronto push device activation challenges and returns it
 * from toString.
 */
package com.taldezo.iam.authentication.infrastructure.generated.transfer.response;

public enum CrontoPushActivationChallengeDataTypeEnum {
	TYPE("authentication.cronto.push-device.activation-challenge");

	private final String type;

	CrontoPushActivationChallengeDataTypeEnum(String type) {
		this.type = type;
	}

	@Override
	public String toString() {
		return type;
	}
}
