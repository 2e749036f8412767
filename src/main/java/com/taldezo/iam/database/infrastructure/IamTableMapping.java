/*
 * Record of one pair of table names, the schema name and the database name, with static factories.
 */
package com.taldezo.iam.database.infrastructure;

import java.util.List;

/**
 * Maps a table of the generated schema (input, e.g. "token") to the table name used in the database (output).
 */
public record IamTableMapping(String input, String output) {

    public static IamTableMapping iamTableMapping(String input, String output) {
        return new IamTableMapping(input, output);
    }

    /**
     * The mappings for a configured table name that stands in for the schema's table of the default name.
     */
    public static List<IamTableMapping> iamTableMappings(String tableName, String defaultTableName) {
        // The arguments swap roles: iamTableMappings("iam_token", "token") gives input "token" and
        // output "iam_token", in an immutable one-element list.
        return List.of(iamTableMapping(defaultTableName, tableName));
    }
}
