/*
 * Single-constant enum that holds the resource type string for administrator password generation;
 * toString returns that string, not the constant name TYPE.
 */
package com.taldezo.iam.admin.infrastructure.generated.transfer.response.administrator;

public enum AdministratorPasswordGenerationDataTypeEnum {

    TYPE("administrator.password.generation");

    private final String type;

    AdministratorPasswordGenerationDataTypeEnum(final String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return type;
    }
}
