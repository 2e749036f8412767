package com.taldezo.iam.admin.infrastructure.generated.transfer.response.techclient;

/**
 * Single-constant enum holding the resource type string for a tech client's lock state; toString
 * returns that string instead of TYPE.
 */
public enum PlainTechClientLockDataTypeEnum {

    TYPE("tech-client.lock");

    private final String type;

    PlainTechClientLockDataTypeEnum(final String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return type;
    }
}
