/*
 * Two device platform values carried in transfer responses.
 */
package com.taldezo.iam.common.infrastructure.transfer.response;

public enum Airlock2FAAppDeviceTypeData {

	ANDROID,
	IOS

}
