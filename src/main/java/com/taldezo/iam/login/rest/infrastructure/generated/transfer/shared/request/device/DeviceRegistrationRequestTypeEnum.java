/*
 * Holds the single resource type string for device token registration requests; toString returns
 * that string instead of the constant name TYPE.
 */
package com.taldezo.iam.login.rest.infrastructure.generated.transfer.shared.request.device;

public enum DeviceRegistrationRequestTypeEnum {

	TYPE("my.token.device-token.add");


	private final String type;


	private DeviceRegistrationRequestTypeEnum(String type) {
		this.type = type;
	}

	@Override
	public String toString() {
		return type;
	}

}
