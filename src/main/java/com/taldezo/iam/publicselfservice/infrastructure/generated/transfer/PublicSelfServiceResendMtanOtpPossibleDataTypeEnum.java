/*
 * Carries the one JSON:API type string for resend-information resources; toString yields that
 * string instead of TYPE.
 */
package com.taldezo.iam.publicselfservice.infrastructure.generated.transfer;

public enum PublicSelfServiceResendMtanOtpPossibleDataTypeEnum {
    TYPE("public-self-service.approval.mtan.otp.resend.information");

    private final String type;

    PublicSelfServiceResendMtanOtpPossibleDataTypeEnum(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return type;
    }
}
