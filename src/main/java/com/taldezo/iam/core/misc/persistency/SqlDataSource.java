/*
 * JDBC DataSource that also reports which database type it connects to; the nested enum maps each
 * selectable dialect to a database type.
 */
package com.taldezo.iam.core.misc.persistency;

import com.taldezo.iam.database.infrastructure.DatabaseType;

import javax.sql.DataSource;

/**
 * SqlDataSource delivers database specific objects via getDbType().
 *
 *
 */
public interface SqlDataSource extends DataSource {
    DatabaseType getDbType();

    enum SqlDialect {
        H2(DatabaseType.H2),
        MYSQL(DatabaseType.MYSQL),
        MARIADB(DatabaseType.MARIADB),
        ORACLE(DatabaseType.ORACLE),
        MSSQL(DatabaseType.MSSQL),
        DB2(DatabaseType.DB2),
        POSTGRESQL(DatabaseType.POSTGRESQL),
        /**
         * AUTOMATIC maps to no type, so its getDbType returns null and callers must handle that
         * case.
         */
        AUTOMATIC(null);

        private final DatabaseType type;

        SqlDialect(DatabaseType type) {
            this.type = type;
        }

        public DatabaseType getDbType() {
            return type;
        }
    }
}
