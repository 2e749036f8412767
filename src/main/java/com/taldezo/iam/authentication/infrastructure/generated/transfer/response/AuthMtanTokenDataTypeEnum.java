/*
 * Holds this resource's single JSON:API type string, which toString returns in place of the name
 * TYPE.
 */
package com.taldezo.iam.authentication.infrastructure.generated.transfer.response;

public enum AuthMtanTokenDataTypeEnum {
    TYPE("authentication.mtan.token");
    private final String type;

    AuthMtanTokenDataTypeEnum(final String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return this.type;
    }
}
