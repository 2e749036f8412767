/*
 * Abstract base for configurable JDBC data sources. It holds the driver class, URL, credentials,
 * an optional test statement, the SQL dialect and extra driver properties as plugin configuration
 * fields. It forwards each javax.sql.DataSource call except getParentLogger to whatever DataSource
 * the subclass returns from getDataSource. The database type comes from the dialect unless that is
 * AUTOMATIC, in which case it is mapped from the driver class name; getEffectiveDbType applies the
 * same rule to raw configuration before any instance exists. A configuration validator rejects an
 * unrecognised driver left on AUTOMATIC and, for the current VM, a driver class that cannot be
 * loaded.
 */
package com.taldezo.iam.core.misc.impl.persistency.db;

import com.taldezo.iam.core.misc.persistency.SqlDataSource;
import com.taldezo.iam.database.infrastructure.DatabaseType;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.property.EnumProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.annotation.property.TestletProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.InitializeException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.exception.PropertyTypeMismatchException;
import com.taldezo.iam.plugin.framework.misc.exception.MandatoryPropertyMissingException;
import com.taldezo.iam.plugin.framework.misc.ioc.PluginLoader;
import com.google.common.annotations.VisibleForTesting;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.logging.Logger;

import javax.sql.DataSource;

import static com.taldezo.iam.plugin.api.valuereader.EnumPropertyValueReader.effectiveConfigEnum;
import static com.taldezo.iam.plugin.api.valuereader.StringPropertyValueReader.effectiveStringConfigValue;
import static com.taldezo.iam.plugin.framework.misc.config.properties.ConfigHashCodeBuilder.reflectionHashCodeUncached;

/**
 * Lombok generates a no-argument constructor and one taking all seven instance fields in
 * declaration order; the static constants are not part of it.
 */
@AllArgsConstructor
@NoArgsConstructor
public abstract class JdbcDataSource implements SqlDataSource {

    /**
     * Besides naming the driver, this value decides the database type in getDbType and in
     * validation whenever the dialect is AUTOMATIC.
     */
    @StringProperty(
            optional = false,
            description = "<p>The class name of the JDBC driver to use. The driver must be on the class path. This property is required for preloading the correct driver class and for detecting the SQL dialect.</p>" +
                    "<p>Legacy drivers:<ul>" +
                    "<li>For Oracle <i>before</i> 9i use oracle.jdbc.driver.OracleDriver.</li>" +
                    "<li>For MySQL 5.x use com.mysql.jdbc.Driver.</li>" +
                    "</ul></p>",
            suggestedValues = {"org.h2.Driver", "com.mysql.cj.jdbc.Driver", "org.mariadb.jdbc.Driver", "oracle.jdbc.OracleDriver",
                    "com.microsoft.sqlserver.jdbc.SQLServerDriver", "org.postgresql.Driver"})
    @GroupProperty(groupIdentifier = "Basic Settings")
    private String driverClass;
    /**
     * Each *_FIELD constant spells its field's name and is the key the static helpers below pass
     * when reading that property from a PluginConfiguration.
     */
    public static final String DRIVER_CLASS_FIELD = "driverClass";

    @StringProperty(
            optional = false,
            description = "The URL (also called \"connect string\") to connect to the database using the JDBC driver. " +
                    "The exact format of the string depends on the JDBC driver and contains hostname, port and probably other information.",
            exampleValues = {"jdbc:h2:tcp://localhost:9001/iamdb",
                    "jdbc:mysql://host:3306/iamdb",
                    "jdbc:mysql://host:3306/iamdb?useSSL=true&requireSSL=true",
                    "jdbc:mariadb://host:3306/iamdb",
                    "jdbc:oracle:thin:@host:1521:SID",
                    "jdbc:sqlserver://host:1433;databaseName=IAM",
                    "jdbc:postgresql://host:5432/iamdb"},
            displayName = "URL")
    @GroupProperty(groupIdentifier = "Basic Settings")
    private String url;
    static final String URL_FIELD = "url";

    @StringProperty(
            optional = false,
            description = "The username used to login on the database.",
            exampleValues = {"admin", "dba", "airlock"})
    @GroupProperty(groupIdentifier = "Basic Settings")
    private String user;
    static final String USER_FIELD = "user";

    /**
     * Marked sensitive and carries the connection test button shown next to it.
     */
    @StringProperty(
            optional = false,
            description = "The password used to login on the database.",
            isSensitive = true)
    @GroupProperty(groupIdentifier = "Basic Settings")
    @TestletProperty(testletClass = DbConnectionTestlet.class, buttonToolTip = "Test database connection")
    private String password;
    static final String PASSWORD_FIELD = "password";

    @StringProperty(
            optional = true,
            description = "<p>SQL statement to test the database connection. " +
                    "<b>Only use this property if your connections aren't correctly tested for validity</b>. " +
                    "A JDBC 4.0 driver is usually able to test the connection validity with an internal mechanism, without an explicit test statement.</p>" +
                    "<p>For H2 databases, a statement involving a table name should be used.</p>" +
                    "<p>This is database specific and should be set to a query that consumes the minimal amount of load on the server.</p>",
            suggestedValues = {"/* ping */ SELECT 1", "SELECT NOW()", "SELECT 1 FROM DUAL", "SELECT COUNT(*) FROM medusa_admin"})
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private String connectionTestStatement;
    static final String CONNECTION_TEST_STATEMENT_FIELD = "connectionTestStatement";

    /**
     * AUTOMATIC is the only value that defers the database type to the driver class; any other
     * value fixes the type directly, both in getDbType and in getEffectiveDbType.
     */
    @EnumProperty(
            optional = true,
            defaultValue = "AUTOMATIC",
            description = "<p>The SQL dialect to use. " +
                    "SQL dialects have minor &ndash; but important &ndash; differences: " +
                    "For example, Oracle does not support auto-increment, or MSSQL requires extra information for an " +
                    "insert statement with default values.</p>" +
                    " <p>With the default setting (AUTOMATIC), the dialect is automatically determined based on the " +
                    "\"Driver Class\" of the JDBC driver. When using " +
                    "a non-standard \"Driver Class\", the SQL dialect of the underlying database cannot be determined " +
                    "automatically and must be set to the correct value here.</p>",
            displayName = "SQL Dialect")
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private SqlDialect sqlDialect;
    static final String SQL_DIALECT_FIELD = "sqlDialect";

    /**
     * Initialised to an empty list, so an instance made by the no-argument constructor has a list
     * for getDriverProperties to check with isEmpty; each entry becomes one key/value pair.
     */
    @PluginListProperty(
            optional = true,
            description = "Additional properties that will be passed on to the JDBC driver itself.")
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private List<JdbcDriverProperty> driverProperties = new ArrayList<>();
    static final String DRIVER_PROPERTIES_FIELD = "driverProperties";

    static final String PERFORMANCE_TUNING = "Performance Tuning";

    /**
     * A chosen dialect wins over the driver; only AUTOMATIC falls back to mapping driverClass,
     * which is why validation demands a dialect when that mapping gives UNKNOWN.
     */
    @Override
    public DatabaseType getDbType() {
        if (sqlDialect != SqlDialect.AUTOMATIC) {
            return sqlDialect.getDbType();
        }
        return DatabaseType.databaseTypeForJdbcDriver(driverClass);
    }

    /**
     * This and the forwarding methods below call getDataSource() anew on every call and delegate
     * to the result, so whatever the subclass returns at that moment serves the request.
     */
    @Override
    public Connection getConnection() throws SQLException {
        return getDataSource().getConnection();
    }

    @Override
    public Connection getConnection(String username, String passwordArg) throws SQLException {
        return getDataSource().getConnection(username, passwordArg);
    }

    @Override
    public PrintWriter getLogWriter() throws SQLException {
        return getDataSource().getLogWriter();
    }

    @Override
    public void setLogWriter(final PrintWriter out) throws SQLException {
        getDataSource().setLogWriter(out);
    }

    @Override
    public void setLoginTimeout(final int seconds) throws SQLException {
        getDataSource().setLoginTimeout(seconds);
    }

    @Override
    public int getLoginTimeout() throws SQLException {
        return getDataSource().getLoginTimeout();
    }

    @Override
    public <T> T unwrap(final Class<T> iface) throws SQLException {
        return getDataSource().unwrap(iface);
    }

    @Override
    public boolean isWrapperFor(final Class<?> iface) throws SQLException {
        return getDataSource().isWrapperFor(iface);
    }

    /**
     * Not forwarded: this always throws, whatever the underlying data source supports.
     */
    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

    /**
     * These getters give subclasses read access to the configured values for building their
     * delegate.
     */
    protected String getConnectionTestStatement() {
        return connectionTestStatement;
    }

    protected String getDriverClass() {
        return driverClass;
    }

    protected String getUrl() {
        return url;
    }

    protected String getUser() {
        return user;
    }

    protected String getPassword() {
        return password;
    }

    /**
     * Concatenates the simple class name, '@' and the hex form of a reflection-based hash of this
     * instance. For example, a subclass named PoolDs whose hash is 255 gets "PoolDs@ff". A
     * negative hash prints as eight hex digits, so -1 gives "ffffffff".
     */
    @VisibleForTesting
    protected String getGlobalPoolId() {
        return new StringBuilder(getClass().getSimpleName()).append('@').append(Integer.toHexString(reflectionHashCodeUncached(this))).toString();
    }

    /**
     * Supplies the delegate for every forwarding method above and is called once per forwarded
     * call.
     */
    protected abstract DataSource getDataSource();

    /**
     * Returns empty for an empty list, so callers can tell that no properties were configured.
     * Otherwise entries are copied in list order, so a duplicate property name keeps the value of
     * its last entry. A null name or value makes setProperty throw NullPointerException.
     */
    protected Optional<Properties> getDriverProperties() {
        if (driverProperties.isEmpty()) {
            return Optional.empty();
        }

        final Properties properties = new Properties();
        for (final JdbcDriverProperty driverProperty : driverProperties) {
            properties.setProperty(driverProperty.getProperty(), driverProperty.getValue());
        }

        return Optional.of(properties);
    }

    /**
     * Same rule as getDbType, but it reads the effective values from a configuration, environment
     * and context, so the type is known without building a data source. The dialect is read first,
     * and the driver class is read only when the dialect is AUTOMATIC.
     */
    public static DatabaseType getEffectiveDbType(final PluginConfiguration jdbcDataSourceConfig, final ConfigurationEnvironment env,
                                                  final ConfigurationContext context)
            throws ConfigurationException {
        final SqlDialect dbDialect = (SqlDialect) effectiveConfigEnum(jdbcDataSourceConfig, SQL_DIALECT_FIELD, env, context);
        if (dbDialect != SqlDialect.AUTOMATIC) {
            return dbDialect.getDbType();
        }

        final String driverClass = effectiveStringConfigValue(jdbcDataSourceConfig, DRIVER_CLASS_FIELD, env, context);
        return DatabaseType.databaseTypeForJdbcDriver(driverClass);
    }

    /**
     * Runs two checks in order. First, an unrecognised driver class combined with the AUTOMATIC
     * dialect is reported as a missing sqlDialect, because the type could then only resolve to
     * UNKNOWN. Second, only when validating for the current VM, the driver class must load; an
     * InitializeException is wrapped as a constraint violation on driverClass, with the class name
     * in the message.
     */
    @ConfigurationValidator
    static void validateJdbcDataSource(final PluginConfiguration config, final ConfigurationEnvironment configurationEnvironment,
                                       final ConfigurationContext context, final Environment environment)
            throws ConfigurationException {
        final String driver = effectiveStringConfigValue(config, DRIVER_CLASS_FIELD, configurationEnvironment, context);
        // The driver check runs first, so the dialect is only read when the driver is
        // unrecognised.
        if (isDbTypeUnknown(driver) && isDefaultSqlDialectSelected(config, configurationEnvironment, context)) {
            throw new MandatoryPropertyMissingException(SQL_DIALECT_FIELD, config, configurationEnvironment, context);
        }
        if (environment == Environment.CURRENT_VM) {
            try {
                PluginLoader.loadClass(driver);
            } catch (final InitializeException e) {
                throw new PropertyConstraintViolationException(DRIVER_CLASS_FIELD, config, configurationEnvironment, context,
                        "The JDBC driver class " + driver + " was not found on the classpath!", e);
            }
        }
    }

    /**
     * Calls equals on the constant, so a null effective value counts as not AUTOMATIC instead of
     * throwing.
     */
    private static boolean isDefaultSqlDialectSelected(final PluginConfiguration config, final ConfigurationEnvironment configurationEnvironment,
                                                       final ConfigurationContext context)
            throws PropertyTypeMismatchException {
        return SqlDialect.AUTOMATIC.equals(effectiveConfigEnum(config, SQL_DIALECT_FIELD, configurationEnvironment, context));
    }

    /**
     * True when the driver name maps to DatabaseType.UNKNOWN, as for a non-standard driver class
     * the mapping does not know.
     */
    private static boolean isDbTypeUnknown(final String driver) {
        return DatabaseType.UNKNOWN == DatabaseType.databaseTypeForJdbcDriver(driver);
    }
}
