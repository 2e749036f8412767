/*
 * Holds the settings from which JooqConfiguration builds a jOOQ configuration and which
 * repositories read: data source, database type, optional sequence name, table mappings, query
 * logging flag and tenant. Every field is final and set once by the constructor. The mapping list
 * is copied there, so later changes to the caller's list do not reach this object.
 */
package com.taldezo.iam.database.infrastructure;

import com.taldezo.iam.core.misc.persistency.SqlDataSource;

import java.util.List;
import java.util.Optional;

/**
 * What a repository needs to talk to its database with jOOQ: the data source and its type, the sequence name for
 * databases without identity columns (Oracle), the table name mappings, whether queries are logged, and the tenant.
 */
public final class JooqConfig {

    private final SqlDataSource dataSource;
    private final DatabaseType dbType;
    private final String sequenceName;
    private final List<IamTableMapping> tableMappings;
    private final boolean logQueries;
    private final TenantId tenantId;

    public JooqConfig(SqlDataSource dataSource, DatabaseType dbType, String sequenceName,
                      List<IamTableMapping> tableMappings, boolean logQueries, TenantId tenantId) {
        this.dataSource = dataSource;
        this.dbType = dbType;
        this.sequenceName = sequenceName;
        // A null list becomes empty, so tableMappings() never returns null. List.copyOf makes an
        // unmodifiable copy and throws NullPointerException on a null element.
        this.tableMappings = tableMappings == null ? List.of() : List.copyOf(tableMappings);
        this.logQueries = logQueries;
        this.tenantId = tenantId;
    }

    public SqlDataSource dataSource() {
        return dataSource;
    }

    public DatabaseType dbType() {
        return dbType;
    }

    /**
     * A null sequence name, as for databases with identity columns, becomes an empty Optional
     * rather than null.
     */
    public Optional<String> sequenceName() {
        return Optional.ofNullable(sequenceName);
    }

    public List<IamTableMapping> tableMappings() {
        return tableMappings;
    }

    public boolean logQueries() {
        return logQueries;
    }

    public TenantId tenantId() {
        return tenantId;
    }

    /**
     * Returns false when dbType is null or any other constant.
     */
    public boolean isOracleDatabase() {
        return dbType == DatabaseType.ORACLE;
    }
}
