/*
 * Holds the single JSON:API type string for bulk token migration status resources; toString
 * returns that string, while name() still yields TYPE.
 */
package com.taldezo.iam.admin.infrastructure.generated.transfer.response.user.bulkchanges.token;

public enum BulkTokenMigrationStatusDataTypeEnum {
    TYPE("bulk-change.user.token.migration");

    private final String type;

    BulkTokenMigrationStatusDataTypeEnum(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return this.type;
    }
}
