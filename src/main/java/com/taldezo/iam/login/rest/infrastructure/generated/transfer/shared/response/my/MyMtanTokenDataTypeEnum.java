/*
 * Holds the one JSON:API type string for mTAN-token resources, which toString returns instead of
 * the name TYPE.
 */
package com.taldezo.iam.login.rest.infrastructure.generated.transfer.shared.response.my;

public enum MyMtanTokenDataTypeEnum {

    TYPE("my.token.mtan");

    private final String type;

    MyMtanTokenDataTypeEnum(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return type;
    }
}
