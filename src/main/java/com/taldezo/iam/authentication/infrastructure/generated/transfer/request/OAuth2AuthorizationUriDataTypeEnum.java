/*
 * Fixes the single JSON:API type string for this resource; toString returns that string, not the
 * constant name TYPE.
 */
package com.taldezo.iam.authentication.infrastructure.generated.transfer.request;

public enum OAuth2AuthorizationUriDataTypeEnum {
    TYPE("authentication.oauth2.client.authorization-request-uri");
    private final String type;

    OAuth2AuthorizationUriDataTypeEnum(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return this.type;
    }
}
