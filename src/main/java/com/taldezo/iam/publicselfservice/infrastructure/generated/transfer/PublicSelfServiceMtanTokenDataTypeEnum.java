/*
 * Holds the single JSON:API type string for mTAN token resources; toString returns it, not the
 * constant name.
 */
package com.taldezo.iam.publicselfservice.infrastructure.generated.transfer;

public enum PublicSelfServiceMtanTokenDataTypeEnum {
    TYPE("public-self-service.approval.mtan.token");

    private final String type;

    PublicSelfServiceMtanTokenDataTypeEnum(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return type;
    }
}
