package com.taldezo.iam.admin.infrastructure.generated.transfer.response.techclient;

/**
 * Single-constant enum giving the tech client resource type string; toString returns that string
 * in place of TYPE.
 */
public enum PlainTechClientDataTypeEnum {

    TYPE("tech-client");

    private final String type;

    PlainTechClientDataTypeEnum(final String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return type;
    }
}
