/*
 * Supplies the single JSON:API type string for authorization server resources through toString;
 * name() still returns TYPE, not that string.
 */
package com.taldezo.iam.admin.infrastructure.generated.transfer.response.user.oauth2.consent;

public enum AuthorizationServerDataTypeEnum {
    TYPE("user.oauth2.consent.authorization-server");

    private final String type;

    AuthorizationServerDataTypeEnum(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return this.type;
    }
}
