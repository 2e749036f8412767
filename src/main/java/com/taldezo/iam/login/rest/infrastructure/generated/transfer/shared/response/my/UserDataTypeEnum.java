/*
 * Holds the one JSON:API type string for the user's own resource, which toString returns instead
 * of TYPE.
 */
package com.taldezo.iam.login.rest.infrastructure.generated.transfer.shared.response.my;

public enum UserDataTypeEnum {

    TYPE("user.self");

    private final String type;

    UserDataTypeEnum(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return type;
    }
}
