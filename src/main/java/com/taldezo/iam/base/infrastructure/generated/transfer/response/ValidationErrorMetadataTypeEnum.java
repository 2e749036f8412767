/*
 * Single-constant enum whose toString returns the fixed metadata type string instead of the
 * constant name TYPE.
 */
package com.taldezo.iam.base.infrastructure.generated.transfer.response;

public enum ValidationErrorMetadataTypeEnum {

    TYPE("jsonapi.metadata.validation.error");

    private final String type;

    private ValidationErrorMetadataTypeEnum(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return type;
    }
}
