package com.taldezo.iam.admin.infrastructure.generated.transfer.response.administrator;

/**
 * Identifies the type of this resource; type and id together make a resource unique.
 * <pre>
 *   "AdministratorDataTypeEnum": {
 *     "description": "Identifies the type of this resource; type and id together make a resource unique.",
 *     "type": "string",
 *     "enum": [
 *       "administrator"
 *     ]
 *   }
 * </pre>
 */
public enum AdministratorDataTypeEnum {
    TYPE("administrator");

    private final String type;

    AdministratorDataTypeEnum(final String type) {
        this.type = type;
    }

    /**
     * toString returns the wire value administrator; name() returns TYPE, so only toString gives
     * the JSON string.
     */
    @Override
    public String toString() {
        return type;
    }
}
