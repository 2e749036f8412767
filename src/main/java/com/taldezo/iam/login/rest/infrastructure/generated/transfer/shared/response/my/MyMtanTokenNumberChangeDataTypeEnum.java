/*
 * Holds the one JSON:API type string for mTAN number-change resources, which toString returns
 * instead of the constant name TYPE.
 */
package com.taldezo.iam.login.rest.infrastructure.generated.transfer.shared.response.my;

public enum MyMtanTokenNumberChangeDataTypeEnum {

    TYPE("my.token.mtan.number-change");

    private final String type;

    MyMtanTokenNumberChangeDataTypeEnum(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return type;
    }
}
