/*
 * Runs one configured SQL statement on a connection from the configured SqlDataSource and measures
 * its wall-clock duration. executeInternal times executeSqlStatement, logs the statement when
 * logExecutedStatements is set and warns when the duration exceeds executionTimeThreshold. It sets
 * progress to 100 only after a successful run. An SQLException is logged as a warning and not
 * rethrown. getLogic returns the instance itself, so one object serves as both configuration and
 * task logic.
 */
package com.taldezo.iam.servicecontainer.app.application.configuration.task;

import com.taldezo.iam.core.misc.persistency.SqlDataSource;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.LongProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.servicecontainer.api.application.configuration.task.TaskConfig;
import com.taldezo.iam.servicecontainer.api.domain.model.task.AbstractTask;
import com.taldezo.iam.servicecontainer.api.domain.model.task.Task;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(description = "Task that executes an SQL statement on a relational database.")
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SqlExecutorTask extends AbstractTask implements TaskConfig
{
    private static final ELogger LOG = ELoggerFactory.getLogger(SqlExecutorTask.class);

    @PluginProperty(description = "Defines how connections to the database are obtained.", optional = false)
    private SqlDataSource sqlDataSource;

    @StringProperty(
            description = "The SQL statement to be executed (without a semicolon at the end). The statement is executed within a transaction.",
            exampleValues = {
                    "DELETE FROM medusa_user WHERE not_valid_after < now()",
                    "UPDATE medusa_user SET locked = 1 WHERE not_valid_after < now()"},
            optional = false,
            isMultiLineText = true)
    private String sqlStatement;

    @BooleanProperty(description = "Uncheck to suppress logging of executed statements.", optional = true, defaultValue = "true")
    private boolean logExecutedStatements;

    /**
     * A null threshold turns the slow-statement warning off, because executionTookTooLong checks
     * for null first.
     */
    @LongProperty(description = "Defines after how many milliseconds of SQL statement execution a warning should be logged.", exampleValues = {
            1000L, 5000L, 10000L}, optional = true)
    private Long executionTimeThreshold;

    public void executeInternal()
    {
        try
        {
            // The timing covers getting the connection, executing the statement and closing the
            // resources inside executeSqlStatement.
            long before = System.currentTimeMillis();
            executeSqlStatement();
            long executionMillis = System.currentTimeMillis() - before;
            if (logExecutedStatements)
            {
                LOG.info(LogTypes.DATABASE_ACCESS, "Executed SQL statement \"" + sqlStatement + "\" (took " + executionMillis + " ms).");
            }
            if (executionTookTooLong(executionMillis))
            {
                LOG.warn(LogTypes.DATABASE_ACCESS,
                        "Executed SQL statement \"" + sqlStatement + "\" in " + executionMillis + " milliseconds. This is more than the configured threshold (" + executionTimeThreshold + "ms).");
            }
            // Reached only when no SQLException was thrown, so a failed statement leaves progress
            // unchanged.
            setProgressPercentage(100);
        }
        catch (SQLException e)
        {
            // The exception is swallowed here, so the caller of executeInternal sees no failure
            // apart from this log entry.
            LOG.warn(LogTypes.DATABASE_ACCESS, "Error executing database statement \"" + sqlStatement + "\" : " + e.getMessage(), e);
        }
    }

    private boolean executionTookTooLong(long executionMillis)
    {
        // The comparison is strict. With a threshold of 1000, a run of 1000 ms logs no warning and
        // a run of 1001 ms does.
        return executionTimeThreshold != null && executionMillis > executionTimeThreshold;
    }

    @SuppressFBWarnings(value = "SQL_NONCONSTANT_STRING_PASSED_TO_EXECUTE")
    private void executeSqlStatement() throws SQLException
    {
        // Try-with-resources closes the statement and then the connection, including when execute
        // throws.
        try (Connection con = sqlDataSource.getConnection())
        {
            // With auto-commit on, the driver commits the single statement as soon as it
            // completes, so there is no explicit commit or rollback.
            con.setAutoCommit(true);
            try (Statement s = con.createStatement())
            {
                // execute accepts queries and updates alike; any result set or update count it
                // produces is not read.
                s.execute(sqlStatement);
            }
        }
    }

    @Override
    public Task getLogic()
    {
        // The task object is its own logic, so the configured fields are used directly at run
        // time.
        return this;
    }
}
