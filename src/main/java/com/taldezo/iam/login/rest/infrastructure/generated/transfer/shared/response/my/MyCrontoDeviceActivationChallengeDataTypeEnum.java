/*
 * Holds the one resource type string for cronto device activation challenges; toString yields that
 * string rather than the constant name TYPE.
 */
package com.taldezo.iam.login.rest.infrastructure.generated.transfer.shared.response.my;

public enum MyCrontoDeviceActivationChallengeDataTypeEnum {

	TYPE("my.token.cronto.device.activation-challenge");


	private final String type;


	private MyCrontoDeviceActivationChallengeDataTypeEnum(String type) {
		this.type = type;
	}

	@Override
	public String toString() {
		return type;
	}

}
