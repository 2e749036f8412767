/*
 * HikariDataSource whose no-argument getConnection logs the message of any SQLException as fatal
 * under the database-access log type, then rethrows the same exception so callers still see the
 * failure; getConnection with credentials is not overridden here.
 */
package com.taldezo.iam.core.misc.impl.persistency.db;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.SQLException;

public class LoggingHikariDataSource extends HikariDataSource {

    private static final ELogger LOG = ELoggerFactory.getLogger(LoggingHikariDataSource.class);

    @Override
    public Connection getConnection() throws SQLException {
        try {
            return super.getConnection();
        } catch (final SQLException e) {
            LOG.fatal(LogTypes.DATABASE_ACCESS, e.getMessage());
            throw e;
        }
    }
}
