/*
 * Holds the single resource type string for cronto device update requests; toString returns that
 * string instead of the constant name TYPE.
 */
package com.taldezo.iam.login.rest.infrastructure.generated.transfer.shared.request.cronto;

public enum CrontoDeviceDataUpdateRequestTypeEnum {

	TYPE("my.token.cronto.device.update");


	private final String type;


	private CrontoDeviceDataUpdateRequestTypeEnum(String type) {
		this.type = type;
	}

	@Override
	public String toString() {
		return type;
	}

}
