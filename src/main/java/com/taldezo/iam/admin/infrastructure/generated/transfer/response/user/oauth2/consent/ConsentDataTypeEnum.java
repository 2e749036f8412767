/*
 * Carries the single JSON:API type string for consent resources, exposed by toString rather than
 * by name().
 */
package com.taldezo.iam.admin.infrastructure.generated.transfer.response.user.oauth2.consent;

public enum ConsentDataTypeEnum {
    TYPE("user.oauth2.consent");

    private final String type;

    ConsentDataTypeEnum(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return this.type;
    }
}
