/*
 * Holds the one JSON:API type value for device-token challenge resources; toString yields that
 * string, not the name TYPE.
 */
package com.taldezo.iam.publicselfservice.infrastructure.generated.transfer;

public enum PublicSelfServiceDeviceTokenChallengeDataTypeEnum {

    TYPE("public-self-service.device-token.challenge");

    private final String type;

    PublicSelfServiceDeviceTokenChallengeDataTypeEnum(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return type;
    }

}
