/*
 * Checks the pairing of two plugin properties whose keys are given at construction: a reference to
 * an SQL data source plugin and a sequence name. `check` resolves the data source first and stops
 * without complaint when none is set or it is not a `JdbcDataSource` plugin. Otherwise it takes
 * that data source's effective database type and compares it with the effective sequence value. An
 * Oracle data source requires a sequence, and another known database type forbids one.
 */
package com.taldezo.iam.core.infrastructure.db;

import com.taldezo.iam.core.misc.impl.persistency.db.JdbcDataSource;
import com.taldezo.iam.database.infrastructure.DatabaseType;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.exception.PropertyTypeMismatchException;
import com.taldezo.iam.plugin.api.valuereader.PluginPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.StringPropertyValueReader;
import com.taldezo.iam.plugin.framework.misc.exception.MandatoryPropertyMissingException;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;

@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public final class OracleSequenceCheck {

    /**
     * Both arguments are property keys, looked up again in each configuration passed to `check`,
     * so one instance can validate many configurations.
     */
    public static OracleSequenceCheck oracleSequenceCheck(String sqlDataSourceFieldname, String sequenceFieldname) {
        return new OracleSequenceCheck(sqlDataSourceFieldname, sequenceFieldname);
    }

    /**
     * Worked cases: ORACLE with a blank sequence throws `MandatoryPropertyMissingException`.
     * UNKNOWN with sequence "S" passes. Any other known type with "S" throws
     * `PropertyConstraintViolationException`, and with a blank sequence it passes.
     */
    public void check(PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context,
                      Environment validationEnvironment) throws ConfigurationException {
        PluginConfiguration dataSourcePlugin = dataSourcePropertyValue(config, env, context);
        // Without a data source there is no database type to compare the sequence against, so the
        // sequence is not checked.
        if (dataSourcePlugin == null) {
            return;
        }
        // Only JDBC data sources expose a database type through `JdbcDataSource`, so other data
        // source plugins skip the check.
        if (!dataSourcePlugin.isOfPluginClass(JdbcDataSource.class)) {
            return;
        }

        DatabaseType dbType = JdbcDataSource.getEffectiveDbType(dataSourcePlugin, env, context);
        String sequence = sequencePropertyValue(config, env, context);
        // `isBlank` treats null, empty and whitespace-only values alike, so a sequence of only
        // spaces counts as missing for Oracle.
        if (StringUtils.isBlank(sequence) && dbType == DatabaseType.ORACLE) {
            throw new MandatoryPropertyMissingException(sequenceFieldname, config, env, context);
        }
        if (StringUtils.isNotBlank(sequence)
                && dbType != DatabaseType.ORACLE
                && dbType != DatabaseType.UNKNOWN) {
            // An unknown database type is tolerated.
            throw new PropertyConstraintViolationException(sequenceFieldname, config, env, context,
                    "Sequence can only be used together with an Oracle DataSource");
        }
    }

    /**
     * Resolves the referenced plugin configuration for the environment and context. Type or
     * constraint errors from the reader propagate out of `check`.
     */
    private PluginConfiguration dataSourcePropertyValue(PluginConfiguration config, ConfigurationEnvironment env,
                                                        ConfigurationContext context)
            throws PropertyConstraintViolationException, PropertyTypeMismatchException {
        return PluginPropertyValueReader.effectivePluginPropertyValue(config, sqlDataSourceFieldname, env, context);
    }

    /**
     * Resolves the sequence name for the environment and context. It may be null, which `check`
     * treats as blank.
     */
    private String sequencePropertyValue(PluginConfiguration config, ConfigurationEnvironment env,
                                         ConfigurationContext context)
            throws PropertyConstraintViolationException, PropertyTypeMismatchException {
        return StringPropertyValueReader.effectiveStringConfigValue(config, sequenceFieldname, env, context);
    }

    private final String sqlDataSourceFieldname;
    private final String sequenceFieldname;
}
