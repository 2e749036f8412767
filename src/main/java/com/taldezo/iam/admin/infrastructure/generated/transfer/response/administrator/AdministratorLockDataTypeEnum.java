package com.taldezo.iam.admin.infrastructure.generated.transfer.response.administrator;

/**
 * Identifies the type of this resource; type and id together make a resource unique.
 * <pre>
 *   "AdministratorLockDataTypeEnum": {
 *     "description": "Identifies the type of this resource; type and id together make a resource unique.",
 *     "type": "string",
 *     "enum": [
 *       "administrator.lock"
 *     ]
 *   }
 * </pre>
 */
public enum AdministratorLockDataTypeEnum {
    TYPE("administrator.lock");

    private final String type;

    AdministratorLockDataTypeEnum(final String type) {
        this.type = type;
    }

    /**
     * Gives the wire string administrator.lock; name() would give TYPE instead, which is not a
     * listed type value.
     */
    @Override
    public String toString() {
        return type;
    }
}
