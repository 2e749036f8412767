package com.taldezo.iam.admin.infrastructure.generated.transfer.response;

/**
 * Identifies the type of this resource; type and id together make a resource unique.
 * <pre>
 *   "SystemDataTypeEnum": {
 *     "description": "Identifies the type of this resource; type and id together make a resource unique.",
 *     "type": "string",
 *     "enum": [
 *       "system"
 *     ]
 *   }
 * </pre>
 */
public enum SystemDataTypeEnum {
    TYPE("system");

    private final String type;

    SystemDataTypeEnum(final String type) {
        this.type = type;
    }

    /**
     * toString yields the wire value system, whereas name() yields TYPE; use toString for the JSON
     * string.
     */
    @Override
    public String toString() {
        return type;
    }
}
