/*
 * Fixed set of four factor values carried in transfer responses.
 */
package com.taldezo.iam.common.infrastructure.transfer.response;

public enum Airlock2FAAppDeviceFactorData {

	ONE_TOUCH,
	QR_CODE,
	PASSCODE,
	MOBILE_ONLY

}
