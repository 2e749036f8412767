/*
 * Provides a pooled JDBC data source backed by HikariCP, with its pool settings held in annotated
 * plugin properties. All instances share one static ResourcePool. Activation loads the driver
 * class and registers the instance with that pool, and deactivation deregisters it. getDataSource
 * asks the pool for the instance's HikariDataSource. The pool is typed with this class as its
 * supplier, which builds data sources in createResource and closes them in closeResource. A
 * configured field only takes effect when createResource copies it into a new HikariDataSource, so
 * a data source that is already running keeps the values it was built with.
 */
package com.taldezo.iam.core.misc.impl.persistency.db;

import com.taldezo.iam.core.infrastructure.resourcepool.ResourcePool;
import com.taldezo.iam.core.misc.persistency.SqlDataSource;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.lifecycle.BeforePluginDeactivation;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import lombok.Builder;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

@Plugin(displayName = "JDBC Connection Pool",
        description = "Connection pool using HikariCP. See <a href=\"https://github.com/brettwooldridge/HikariCP\">https://github.com/brettwooldridge/HikariCP</a> for details " +
                      "and information about optimal configuration.")

@Groups(groupSequence = {"Basic Settings", "Performance Tuning", "Advanced Settings"},
        openGroups = {"Basic Settings", "Performance Tuning"})
@NoArgsConstructor
public class JdbcConnectionPool extends JdbcDataSource implements ResourcePool.TrackableResourceSupplier<HikariDataSource> {

    // Static, so every JdbcConnectionPool instance in this class loader goes through the same
    // pool. The pool is keyed by the plugin instance and holds HikariDataSource values.
    private static final ResourcePool<JdbcConnectionPool, HikariDataSource> POOL = new ResourcePool<>();

    private static final ELogger LOG = ELoggerFactory.getLogger(JdbcConnectionPool.class);

    // Passed unchanged to setMaximumPoolSize.
    @GroupProperty(groupIdentifier = "Performance Tuning")
    @IntegerProperty(defaultValue = 20, minValue = 1, exampleValues = {10, 20}, optional = true,
            description = "<p>The maximum pool size is the maximum number of both idle and in-use connections that will be maintained by the pool, thus determining the maximum " +
                          "number of connections to the database backend (per web application). A reasonable value for this is best determined by your database environment. " +
                          "A rule of thumb is to set this roughly to <code>(number of db processor cores * 2) + number of harddisks of db</code>.</p>" +
                          "<p>When the pool reaches this size, and no idle connections are available, getting a connection will block for up to <em>Connection Timeout [milliseconds]</em> milliseconds before timing out.</p>")
    private int maximumPoolSize;

    // A boxed Integer so that null can mean "not configured". In that case setMinimumIdle is never
    // called and HikariCP keeps its own default.
    @GroupProperty(groupIdentifier = "Performance Tuning")
    @IntegerProperty(defaultValue = 5, minValue = 1, exampleValues = {5, 10}, optional = true,
            description = "This determines the minimum number of <em>idle connections</em> that HikariCP tries to maintain in the pool. If the idle connections dip below this " +
                          "value, HikariCP will make a best effort to restore them quickly and efficiently. However, for maximum performance and responsiveness to spike " +
                          "demands, HikariCP recommends to set the same value for 'Maximum Pool Size' and 'Minimum Idle Connections' allowing HikariCP to act as a fixed size " +
                          "connection pool. The current default settings are a compromise to support more concurrent requests while still limiting the up-front consumption of " +
                          "connections.<p>Note that IAM creates at least one connection pool per deployed module (e.g. Loginapp, Adminapp, Service-Container). " +
                          "Multiple connection pools are created within a module, if differently configured connection pools are present in the configuration. Keep " +
                          "in mind that in multi-instance setups (active-active or horizontally scaling cloud setups) with <i>n</i> instances, the number of " +
                          "connection pools is multiplied by <i>n</i>.</p>")
    private Integer minimumIdleConnections;

    // Used in milliseconds for the connection timeout and divided by 1000 for the driver login
    // timeout. With the declared minimum of 1000 the login timeout is at least 1 second, but a
    // builder value such as 999 would truncate to 0.
    @GroupProperty(groupIdentifier = "Performance Tuning")
    @IntegerProperty(defaultValue = 5000, minValue = 1000, exampleValues = {5000, 10000}, optional = true, displayName = "Connection Timeout [milliseconds]",
            description = "<p>Sets the maximum time in milliseconds to wait to acquire a live connection. This includes connecting and authenticating to the database and " +
                          "verifying the connection.</p>" +
                          "<p>This value is also used as \"login timeout\" on the underlying SQL driver (if possible).</p>")
    private int connectionTimeoutInMs;

    // Converted with TimeUnit.MINUTES.toMillis, so the default 10 becomes 600000 ms.
    @GroupProperty(groupIdentifier = "Performance Tuning")
    @IntegerProperty(defaultValue = 10, minValue = 1, exampleValues = {10, 30}, optional = true, displayName = "Idle Timeout [minutes]",
            description = "<p>Sets the maximum time in minutes a connection is allowed to be idle before it is closed. This setting is useful when a firewall drops idle connections " +
                          "after a while, to proactively close idle connections beforehand.</p>" +
                          "<p>This setting only applies when \"Minimum Idle Connections\" is defined to be less than \"Maximum Pool Size\". Whether a connection is retired " +
                          "as idle or not is subject to a maximum variation of +30 seconds (to avoid retiring many connections at the same time). A connection will never be " +
                          "retired as idle before this timeout. Once the pool reaches \"Minimum Idle Connections\", connections will no longer be retired, even if idle.</p>")
    private int idleTimeoutInMinutes;

    // Converted to milliseconds: 30 becomes 1800000. A value of 0 stays 0 after conversion.
    @GroupProperty(groupIdentifier = "Performance Tuning")
    @IntegerProperty(defaultValue = 30, minValue = 0, exampleValues = {15, 30}, optional = true, displayName = "Maximum Connection Lifetime [minutes]",
            description = "Sets the maximum lifetime of a connection in the pool. An in-use connection will never be retired, only when it is closed will it then be removed. On a " +
                          "connection-by-connection basis, minor negative attenuation is applied to avoid mass-extinction in the pool. We strongly recommend setting this value, " +
                          "and it should be at least 1 minute less than any database or infrastructure imposed connection time limit. A value of 0 indicates no maximum lifetime " +
                          "(infinite lifetime), subject of course to the \"Idle Timeout\" setting.")
    private int maxLifetimeInMinutes;

    // Converted with TimeUnit.SECONDS.toMillis, so the default 60 becomes 60000 ms.
    @GroupProperty(groupIdentifier = "Advanced Settings")
    @IntegerProperty(defaultValue = 60, minValue = 2, exampleValues = {2, 10, 30}, optional = true, displayName = "Leak Detection Threshold [seconds]",
            description = "This sets the amount of time that a connection can be out of the pool before a message is logged (without closing the connection). This can but not necessarily " +
                          "has to indicate an actual connection leak. Typically, it indicates performance problems on the database.")
    private int leakDetectionThresholdInSeconds;

    // Handed as text to setTransactionIsolation whenever it is non-null. Only null skips the call,
    // so an empty string is still passed on.
    @GroupProperty(groupIdentifier = "Advanced Settings")
    @StringProperty(optional = true, suggestedValues = {"TRANSACTION_READ_COMMITTED", "TRANSACTION_REPEATABLE_READ", "TRANSACTION_NONE", "TRANSACTION_READ_UNCOMMITTED", "TRANSACTION_SERIALIZABLE"},
            description = "Determines the default transaction isolation level of connections returned from the pool. If this property is not specified, the default transaction isolation level " +
                          "defined by the JDBC driver is used. Only use this property if you have specific isolation requirements that are common for all queries. Use one of the suggested " +
                          "constant names or a corresponding integer value.")
    private String transactionIsolationLevel;

    // Copied into setRegisterMbeans for each new data source.
    @GroupProperty(groupIdentifier = "Advanced Settings")
    @BooleanProperty(defaultValue = "false", optional = true, displayName = "Enable JMX",
            description = "Enables the registration of JMX Management Beans (\"MBeans\").")
    private boolean enableJmx;

    // Applied only when it is not blank. Null, empty and whitespace-only values all leave HikariCP
    // without an init statement.
    @GroupProperty(groupIdentifier = "Advanced Settings")
    @StringProperty(optional = true, displayName = "Connection Init SQL",
            description = "Sets an SQL statement that will be executed after every new connection creation before adding it to the pool. If this SQL is not valid or throws an exception, it will be treated " +
                          "as a connection failure and the standard retry logic will be followed. This statement is normally not needed and would only hamper the performance.")
    private String connectionInitSql;

    // Builder constructor. The connection identity fields go to the JdbcDataSource superclass. No
    // minimum or default from the property annotations is applied here, so builder callers must
    // supply sensible numbers themselves.
    @Builder
    public JdbcConnectionPool(String driverClass, String url, String user, String password,
            String connectionTestStatement, SqlDataSource.SqlDialect sqlDialect,
            List<JdbcDriverProperty> driverProperties, int maximumPoolSize, int connectionTimeoutInMs,
            Integer minimumIdleConnections, int maxLifetimeInMinutes, String transactionIsolationLevel,
            int idleTimeoutInMinutes, int leakDetectionThresholdInSeconds, String connectionInitSql, boolean enableJmx) {
        super(driverClass, url, user, password, connectionTestStatement, sqlDialect, driverProperties);
        this.maximumPoolSize = maximumPoolSize;
        this.connectionTimeoutInMs = connectionTimeoutInMs;
        this.minimumIdleConnections = minimumIdleConnections;
        this.maxLifetimeInMinutes = maxLifetimeInMinutes;
        this.transactionIsolationLevel = transactionIsolationLevel;
        this.idleTimeoutInMinutes = idleTimeoutInMinutes;
        this.leakDetectionThresholdInSeconds = leakDetectionThresholdInSeconds;
        this.connectionInitSql = connectionInitSql;
        this.enableJmx = enableJmx;
    }

    @AfterConfigActivation
    void afterConfigActivation() {
        // The driver class name is never passed to the HikariDataSource. Loading the class here
        // runs its static initializer, which for JDBC drivers registers the driver with
        // DriverManager so that URL-based lookup can find it. A blank name skips the load.
        if (StringUtils.isNotEmpty(getDriverClass())) {
            try {
                Class.forName(getDriverClass());
            } catch (ClassNotFoundException e) {
                // Thrown before POOL.onActivation, so a missing driver leaves this instance
                // unregistered with the pool.
                throw new IllegalStateException("Cannot load class " + getDriverClass() + ": " + e.getMessage(), e);
            }
        }
        // Registration happens only after the driver class, if any, has loaded successfully.
        POOL.onActivation(this);
    }

    @BeforePluginDeactivation
    public void cleanup() {
        // Deregisters this instance from the shared pool.
        POOL.onDeactivation(this);
    }

    @Override
    protected DataSource getDataSource() {
        // The data source is not stored on the instance; each call asks the shared pool for the
        // one associated with this instance.
        return POOL.getResource(this);
    }

    @Override
    public HikariDataSource createResource() {
        HikariDataSource ds = new LoggingHikariDataSource();
        ds.setJdbcUrl(getUrl());
        ds.setUsername(getUser());
        ds.setPassword(getPassword());
        // Only these three settings are applied unconditionally; the optional ones below are set
        // only when configured.
        ds.setMaximumPoolSize(maximumPoolSize);

        String validationQuery = getConnectionTestStatement();
        if (StringUtils.isNotBlank(validationQuery)) {
            // Applied only when the superclass's test statement is non-blank.
            ds.setConnectionTestQuery(validationQuery);
        }

        if (StringUtils.isNotBlank(connectionInitSql)) {
            ds.setConnectionInitSql(connectionInitSql);
        }

        ds.setConnectionTimeout(connectionTimeoutInMs);
        try {
            // Integer division truncates, so 5000 ms gives 5 seconds and 1500 ms gives 1 second.
            ds.setLoginTimeout(connectionTimeoutInMs / 1_000); // in contrast to the connection timeout, this one is still in seconds
        } catch (SQLException e) {
            // A driver that rejects the login timeout does not stop pool creation; the failure is
            // only logged at info level.
            LOG.info("Cannot set Login Timeout on JDBC Data Source: " + e.getMessage());
        }
        ds.setIdleTimeout(TimeUnit.MINUTES.toMillis(idleTimeoutInMinutes));
        ds.setMaxLifetime(TimeUnit.MINUTES.toMillis(maxLifetimeInMinutes));

        if (minimumIdleConnections != null) {
            // Guarded because unboxing a null Integer would throw a NullPointerException.
            ds.setMinimumIdle(minimumIdleConnections);
        }

        if (transactionIsolationLevel != null) {
            ds.setTransactionIsolation(transactionIsolationLevel);
        }

        // set the corresponding properties
        if (getDriverProperties().isPresent()) {
            // The driver properties are copied onto the data source as a Properties object and
            // passed through to the driver.
            ds.setDataSourceProperties(getDriverProperties().get());
        }

        ds.setRegisterMbeans(enableJmx);

        ds.setLeakDetectionThreshold(TimeUnit.SECONDS.toMillis(leakDetectionThresholdInSeconds));

        // defer error to the first usage of that instance
        ds.setInitializationFailTimeout(Long.valueOf(0));

        // Starts the pool eagerly so that connection creation begins before the first real
        // request.
        startConnectionPool(ds);
        return ds;
    }

    // A HikariDataSource built with its no-argument constructor starts its internal pool lazily on
    // the first getConnection. Borrowing one connection forces that start, and closing it right
    // away returns it to the pool. An SQLException is swallowed here, so the same failure surfaces
    // later when callers request a connection.
    private void startConnectionPool(HikariDataSource ds) {
        try {
            Connection ignored = ds.getConnection();
            if (ignored != null) {
                ignored.close();
            }
        } catch (SQLException e) {
            // ignore, normal code will handle this
        }
    }

    @Override
    public void closeResource(HikariDataSource resource) {
        // Closing the HikariDataSource shuts down its pool and the connections it holds. Any data
        // source obtained earlier through getDataSource is then unusable.
        resource.close();
    }

}
