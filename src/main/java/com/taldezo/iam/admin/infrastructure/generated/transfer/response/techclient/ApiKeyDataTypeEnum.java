package com.taldezo.iam.admin.infrastructure.generated.transfer.response.techclient;

/**
 * Single-constant enum carrying the API key resource type string; toString returns it rather than
 * the constant name.
 */
public enum ApiKeyDataTypeEnum {

    TYPE("api-key");

    private final String type;

    ApiKeyDataTypeEnum(final String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return type;
    }
}
