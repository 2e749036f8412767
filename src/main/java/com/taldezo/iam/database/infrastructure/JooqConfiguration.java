/*
 * Turns a JooqConfig into one jOOQ Configuration, built once in the constructor and returned
 * unchanged by getConfiguration. The settings render names unquoted, in lower case and without a
 * schema prefix, and switch off jOOQ's own execute logging. Table renames become a render mapping,
 * the dialect follows the database type, and a QueryLogger listener is attached only when query
 * logging is on.
 */
package com.taldezo.iam.database.infrastructure;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

import org.jooq.Configuration;
import org.jooq.ExecuteContext;
import org.jooq.ExecuteListener;
import org.jooq.SQLDialect;
import org.jooq.conf.MappedSchema;
import org.jooq.conf.MappedTable;
import org.jooq.conf.RenderMapping;
import org.jooq.conf.RenderNameCase;
import org.jooq.conf.RenderQuotedNames;
import org.jooq.conf.Settings;
import org.jooq.impl.DefaultConfiguration;

/**
 * Builds the jOOQ {@link Configuration} for a {@link JooqConfig}. Names are rendered unquoted in lower case, so the
 * tables of the schema script are found on every database; table mappings rename tables of the generated schema.
 */
public final class JooqConfiguration {

    private static final ELogger LOG = ELoggerFactory.getLogger(JooqConfiguration.class);

    private final Configuration configuration;

    public JooqConfiguration(JooqConfig config) {
        // jOOQ's built-in execute logging is disabled, so statements reach the log only through
        // QueryLogger.
        Settings settings = new Settings()
                .withRenderQuotedNames(RenderQuotedNames.EXPLICIT_DEFAULT_UNQUOTED)
                .withRenderNameCase(RenderNameCase.LOWER)
                .withRenderSchema(false)
                .withExecuteLogging(false);
        MappedSchema schema = new MappedSchema().withInput("");
        // Mappings with a blank output are dropped, as are those whose output equals the input
        // ignoring case, because neither would change the rendered name. For example, input users
        // with output USERS is skipped, while users to iam_users is kept.
        config.tableMappings().stream()
                .filter(mapping -> StringUtils.isNotBlank(mapping.output()) && !mapping.output().equalsIgnoreCase(mapping.input()))
                .forEach(mapping -> schema.getTables().add(new MappedTable()
                        .withInputExpression(Pattern.compile(Pattern.quote(mapping.input()), Pattern.CASE_INSENSITIVE))
                        .withOutput(mapping.output())));
        // The render mapping is set only when at least one table is renamed; otherwise the
        // settings carry no mapping at all.
        if (!schema.getTables().isEmpty()) {
            settings.setRenderMapping(new RenderMapping().withSchemata(schema));
        }
        DefaultConfiguration defaultConfiguration = new DefaultConfiguration();
        defaultConfiguration.set(config.dataSource());
        defaultConfiguration.set(sqlDialect(config.dbType()));
        defaultConfiguration.set(settings);
        if (config.logQueries()) {
            defaultConfiguration.set(new QueryLogger());
        }
        this.configuration = defaultConfiguration;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    /**
     * A null type, and every type without its own case here (ORACLE among them), maps to
     * SQLDialect.DEFAULT.
     */
    private static SQLDialect sqlDialect(DatabaseType dbType) {
        if (dbType == null) {
            return SQLDialect.DEFAULT;
        }
        return switch (dbType) {
            case H2 -> SQLDialect.H2;
            case MYSQL -> SQLDialect.MYSQL;
            case MARIADB -> SQLDialect.MARIADB;
            case POSTGRESQL -> SQLDialect.POSTGRES;
            default -> SQLDialect.DEFAULT;
        };
    }

    /**
     * Logs each executed statement with its bind values inlined, at INFO.
     */
    private static final class QueryLogger implements ExecuteListener {

        @Override
        public void executeStart(ExecuteContext ctx) {
            // The level is checked first so the statement is not rendered when INFO is off.
            // Rendering inlines the bind values; when the context has no Query object, the raw SQL
            // string is logged instead.
            if (LOG.isInfoEnabled()) {
                LOG.info("Executing query: " + (ctx.query() != null
                        ? ctx.dsl().renderInlined(ctx.query()) : ctx.sql()));
            }
        }
    }
}
