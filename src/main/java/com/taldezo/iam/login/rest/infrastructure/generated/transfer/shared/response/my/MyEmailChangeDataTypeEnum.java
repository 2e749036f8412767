/*
 * Holds the one JSON:API type string for email-change resources, which toString returns instead of
 * the name TYPE.
 */
package com.taldezo.iam.login.rest.infrastructure.generated.transfer.shared.response.my;

public enum MyEmailChangeDataTypeEnum {

    TYPE("my.email.change");

    private final String type;

    MyEmailChangeDataTypeEnum(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return type;
    }
}
