package com.taldezo.iam.admin.infrastructure.generated.transfer.response.administrator;

/**
 * Single-constant enum with the resource type string for administrator roles; toString yields that
 * string instead of TYPE.
 */
public enum AdministratorRoleDataTypeEnum {

    TYPE("administrator.role");

    private final String type;

    AdministratorRoleDataTypeEnum(final String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return type;
    }
}
