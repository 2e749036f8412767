/*
 * Holds the one JSON:API type value for this resource object; toString returns
 * "authentication.mtan.token.information" rather than the constant name TYPE.
 */
package com.taldezo.iam.authentication.infrastructure.generated.transfer.response;

public enum AuthenticationMtanRegistrationTokenInformationDataTypeEnum {
    TYPE("authentication.mtan.token.information");

    private final String type;

    AuthenticationMtanRegistrationTokenInformationDataTypeEnum(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return type;
    }
}
