/*
 * Carries the JSON:API type string of the authentication data resource, returned by toString as
 * "authentication.data" rather than TYPE.
 */
package com.taldezo.iam.authentication.infrastructure.generated.transfer.response;

public enum AuthenticationDataTypeEnum {
    TYPE("authentication.data");

    private final String type;

    AuthenticationDataTypeEnum(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return type;
    }
}
