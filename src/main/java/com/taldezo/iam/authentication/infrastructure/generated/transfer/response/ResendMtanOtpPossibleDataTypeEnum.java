/*
 * Holds the single type string for MTAN OTP resend information resources, returned by toString.
 */
package com.taldezo.iam.authentication.infrastructure.generated.transfer.response;

public enum ResendMtanOtpPossibleDataTypeEnum {
	TYPE("authentication.mtan.otp.resend.information");

	private final String type;

	ResendMtanOtpPossibleDataTypeEnum(String type) {
		this.type = type;
	}

	@Override
	public String toString() {
		return this.type;
	}
}
