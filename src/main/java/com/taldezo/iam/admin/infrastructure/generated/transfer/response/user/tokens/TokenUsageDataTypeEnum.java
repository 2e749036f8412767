/*
 * Holds the one JSON:API type tag for token-usage resources, which toString returns instead of the
 * constant name TYPE.
 */
package com.taldezo.iam.admin.infrastructure.generated.transfer.response.user.tokens;

public enum TokenUsageDataTypeEnum {
    TYPE("user.token.usage");

    private final String type;

    TokenUsageDataTypeEnum(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return this.type;
    }
}
