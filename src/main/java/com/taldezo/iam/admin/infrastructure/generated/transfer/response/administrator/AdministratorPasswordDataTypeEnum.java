package com.taldezo.iam.admin.infrastructure.generated.transfer.response.administrator;

/**
 * Identifies the type of this resource; type and id together make a resource unique.
 * <pre>
 *   "AdministratorPasswordDataTypeEnum": {
 *     "description": "Identifies the type of this resource; type and id together make a resource unique.",
 *     "type": "string",
 *     "enum": [
 *       "administrator.password-data"
 *     ]
 *   }
 * </pre>
 */
public enum AdministratorPasswordDataTypeEnum {
    TYPE("administrator.password-data");

    private final String type;

    AdministratorPasswordDataTypeEnum(final String type) {
        this.type = type;
    }

    /**
     * toString returns the wire value administrator.password-data, hyphen included; name() returns
     * TYPE, so use toString for the JSON string.
     */
    @Override
    public String toString() {
        return type;
    }
}
