/*
 * Checks whether a configured JDBC database can be reached and, optionally, whether one test query
 * runs on it. performTest reads the effective url, user, password, driver class and a list of
 * extra driver properties from the plugin configuration. If any of the first four is empty, it
 * reports FAILED without connecting. Otherwise it loads the driver class and packs the values into
 * a TestProperties holder. executeConnectionValidityTest then screens the test statement, opens a
 * connection through DriverManager and runs the query in a read-only transaction that is rolled
 * back afterwards.
 */
package com.taldezo.iam.core.misc.impl.persistency.db;

import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.PropertyConfigurationException;
import com.taldezo.iam.plugin.api.testlet.Testlet;
import com.taldezo.iam.plugin.api.valuereader.PasswordPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.PluginListPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.StringPropertyValueReader;
import com.google.common.base.Strings;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

import lombok.Builder;
import lombok.Getter;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.StringUtils;

public final class DbConnectionTestlet implements Testlet
{
    /**
     * Applied with find, so a semicolon anywhere, or any listed keyword as a whole word in any
     * case, rejects the statement. For example "select 1 from dual" passes and "select 1; commit"
     * fails on the semicolon. "select commit_date from t" passes because \b finds no boundary
     * between "commit" and "_".
     */
    private static final Pattern ILLEGAL_TEST_STATEMENT_PATTERN = Pattern.compile(
            ";|\\bCOMMIT\\b|\\bAUTOCOMMIT\\b|\\bIMPLICIT_TRANSACTIONS\\b|\\bGO\\b|\\bDELIMITER\\b|\\bTERMINATOR\\b",
            Pattern.CASE_INSENSITIVE);

    static final String TESTLET_BUTTON_TOOLTIP = "Test database connection";
    private static final String TESTLET_TITLE = "Database Connection Testlet";
    private static final String SUCCESS_MESSAGE_WITH_STATEMENT =
            "Connection test statement is valid and executes on this database configuration.";
    private static final String SUCCESS_MESSAGE_WITHOUT_STATEMENT =
            "Connection was established successfully on this database configuration.";
    private static final String FAILED_MESSAGE =
            "Database connection test has failed. Either the Test Statement could not be executed or the connection is faulty.";
    private static final String FAILED_MESSAGE_WITH_ILLEGAL_STATEMENT = "Illegal connection test statement: it must "
            + "not contain more than one statement.";

    private static final String WARNING_NOT_CONFIGURED_MESSAGE =
            "Please configure all mandatory properties and specify \"Connection Test Statement With Numeric Return Value\" before running this test.";

    @Override
    public TestletResult performTest(PluginConfiguration config, ConfigurationEnvironment env,
            ConfigurationContext context) throws PropertyConfigurationException
    {
        // May be null or blank, which later selects a connection-only test rather than a query
        // test.
        String connectionTestStatement = StringPropertyValueReader.effectiveStringConfigValue(config,
                "connectionTestStatement", env, context);

        final String url = StringPropertyValueReader.effectiveStringConfigValue(config, "url", env, context);
        final String user = StringPropertyValueReader.effectiveStringConfigValue(config, "user", env, context);
        final String password = PasswordPropertyValueReader.effectivePasswordConfigValue(config, "password",
                env, context);
        final String driverClass = StringPropertyValueReader.effectiveStringConfigValue(config,
                "driverClass", env, context);
        final Properties driverProperties = driverProperties(config, env, context);

        // The test statement is not part of this check, so leaving it empty still lets the
        // connection be tried.
        if (StringUtils.isEmpty(url) || StringUtils.isEmpty(user) || StringUtils.isEmpty(password)
                || StringUtils.isEmpty(driverClass))
        {
            return testletResult(TestletResult.TestResult.FAILED, WARNING_NOT_CONFIGURED_MESSAGE);
        }

        // driverClass is known to be non-empty here, so the class is always loaded. A load failure
        // escapes as a PropertyConfigurationException naming driverClass, not as a FAILED result.
        preLoadDriverIfConfigured(config, env, context);

        final TestProperties testProperties = testProperties(connectionTestStatement, url, user, password,
                driverProperties);

        return executeConnectionValidityTest(testProperties);
    }

    private TestProperties testProperties(String connectionTestStatement, String url, String user, String password,
            Properties driverProperties)
    {
        final Properties connectionProperties = new Properties();
        connectionProperties.put("user", user);
        connectionProperties.put("password", password);
        // Runs after the credentials are put, so a driver property named "user" or "password"
        // replaces the configured value.
        connectionProperties.putAll(driverProperties);

        return TestProperties.builder().connectionTestStatement(connectionTestStatement).url(url)
                .connectionProperties(connectionProperties).build();
    }

    private static Properties driverProperties(PluginConfiguration c, ConfigurationEnvironment env,
            ConfigurationContext context) throws PropertyConfigurationException
    {
        List<PluginConfiguration> driverProperties = PluginListPropertyValueReader.effectivePluginListPropertyValue(c,
                "driverProperties", env, context);

        Properties properties = new Properties();
        for (PluginConfiguration pc : driverProperties)
        {
            String key = StringPropertyValueReader.effectiveStringConfigValue(pc, "property", env, context);
            String value = StringPropertyValueReader.effectiveStringConfigValue(pc, "value", env, context);
            // If two entries share a key, the later one wins.
            properties.put(key, value);
        }
        return properties;
    }

    private static void preLoadDriverIfConfigured(PluginConfiguration c, ConfigurationEnvironment env,
            ConfigurationContext context) throws PropertyConfigurationException
    {
        String driverClass = StringPropertyValueReader.effectiveStringConfigValue(c, "driverClass", env, context);
        if (StringUtils.isNotEmpty(driverClass))
        {
            try
            {
                Class.forName(driverClass);
            }
            catch (Exception e)
            {
                throw new PropertyConfigurationException(c, env, context, "Error loading driver " + driverClass, e,
                        new String[]{"driverClass"});
            }
        }
    }

    private TestletResult executeConnectionValidityTest(final TestProperties testProperties)
    {
        // A null statement becomes the empty string, which the pattern does not match, so it
        // passes this check.
        if (!isValidConnectionTestStatement(Strings.nullToEmpty(testProperties.connectionTestStatement())))
        {
            return testletResult(TestletResult.TestResult.FAILED, FAILED_MESSAGE_WITH_ILLEGAL_STATEMENT);
        }

        try (final Connection connection = DriverManager.getConnection(testProperties.url(),
                testProperties.connectionProperties()))
        {
            try (final Statement statement = connection.createStatement())
            {
                // Returns before autocommit and read-only are changed, so a blank statement only
                // proves that a connection and a statement could be created.
                if (StringUtils.isBlank(testProperties.connectionTestStatement()))
                {
                    return testletResult(TestletResult.TestResult.SUCCESSFUL, SUCCESS_MESSAGE_WITHOUT_STATEMENT);
                }
                // Auto-commit has to be off for the rollback in the finally block to undo whatever
                // the statement did. Read-only is set as an extra guard for the duration of the
                // test.
                connection.setAutoCommit(false);
                connection.setReadOnly(true);

                try (final ResultSet result = statement.executeQuery(testProperties.connectionTestStatement()))
                {
                    // consume first result
                    result.next();
                    // The boolean from next is ignored, so an empty result set also counts as
                    // success. The numeric value the warning message asks for is never read.
                    return testletResult(TestletResult.TestResult.SUCCESSFUL, SUCCESS_MESSAGE_WITH_STATEMENT);
                }
                finally
                {
                    // The finally belongs to the try-with-resources, so it also runs when
                    // executeQuery throws. It runs after the ResultSet has been closed.
                    connection.rollback();
                }

            }
        }
        catch (SQLException e)
        {
            // Unwraps one level, so the result shows the driver's underlying exception where there
            // is one. For example, an SQLException with no cause is passed on unchanged.
            final Throwable t = e.getCause() != null ? e.getCause() : e;
            return new TestletResult(TESTLET_TITLE, FAILED_MESSAGE, t);
        }
    }

    private boolean isValidConnectionTestStatement(String connectionTestStatement)
    {
        // Returns true for the empty string, because nothing in it can match.
        return !ILLEGAL_TEST_STATEMENT_PATTERN.matcher(connectionTestStatement).find();
    }

    private TestletResult testletResult(TestletResult.TestResult result, String message)
    {
        return new TestletResult(result, TESTLET_TITLE, message);
    }

    @Override
    public boolean areRequiredPropertiesConfigured(PluginConfiguration config, ConfigurationEnvironment env,
            ConfigurationContext context)
    {
        // Always reports true. The real check for missing properties happens inside performTest,
        // which returns WARNING_NOT_CONFIGURED_MESSAGE as a FAILED result.
        return true;
    }

    @Override
    public String getRequiredPropertiesMissingMessage()
    {
        return WARNING_NOT_CONFIGURED_MESSAGE;
    }

    @Override
    public TestletType getType()
    {
        return TestletType.RESULT;
    }

    /**
     * Lombok generates an immutable holder with a builder and fluent getters such as url(),
     * connectionTestStatement() and connectionProperties().
     */
    @Getter
    @Accessors(fluent = true)
    @Builder
    private static class TestProperties
    {
        private final String connectionTestStatement;
        private final String url;
        private final Properties connectionProperties;
    }
}
