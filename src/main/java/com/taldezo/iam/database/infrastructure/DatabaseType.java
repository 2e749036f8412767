/*
 * Enum of the supported database products with a lookup from a JDBC driver class name; UNKNOWN
 * covers anything not listed.
 */
package com.taldezo.iam.database.infrastructure;

import java.util.Map;

/**
 * The database products the repositories can work with.
 */
public enum DatabaseType {
    H2, MYSQL, MARIADB, ORACLE, MSSQL, DB2, POSTGRESQL, UNKNOWN;

    /**
     * Map.of rejects duplicate keys when the class is initialized. MySQL and Oracle each have two
     * driver names.
     */
    private static final Map<String, DatabaseType> JDBC_DRIVERS = Map.of(
            "org.h2.Driver", H2,
            "com.mysql.cj.jdbc.Driver", MYSQL,
            "com.mysql.jdbc.Driver", MYSQL,
            "org.mariadb.jdbc.Driver", MARIADB,
            "oracle.jdbc.OracleDriver", ORACLE,
            "oracle.jdbc.driver.OracleDriver", ORACLE,
            "com.microsoft.sqlserver.jdbc.SQLServerDriver", MSSQL,
            "com.ibm.db2.jcc.DB2Driver", DB2,
            "org.postgresql.Driver", POSTGRESQL);

    /**
     * Returns the database type of a known JDBC driver class name, else UNKNOWN (also for null).
     */
    public static DatabaseType databaseTypeForJdbcDriver(String driverClass) {
        // Surrounding whitespace is trimmed, but the match is otherwise exact: " org.h2.Driver "
        // gives H2, while "org.H2.Driver" gives UNKNOWN.
        return driverClass == null ? UNKNOWN : JDBC_DRIVERS.getOrDefault(driverClass.trim(), UNKNOWN);
    }
}
