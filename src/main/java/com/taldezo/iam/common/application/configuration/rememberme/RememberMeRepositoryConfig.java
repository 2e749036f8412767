/*
 * Configures the database repository for Remember-Me data: the SQL data source, a query-logging
 * flag and a tenant ID. jooqConfig turns these values into a JooqConfig. Properties are shown in
 * two groups, Basic Settings and Advanced Settings, with Basic Settings open by default.
 */
package com.taldezo.iam.common.application.configuration.rememberme;

import com.taldezo.iam.core.misc.persistency.SqlDataSource;
import com.taldezo.iam.database.infrastructure.JooqConfig;
import com.taldezo.iam.database.infrastructure.TenantId;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import java.util.List;

@Plugin(displayName = "Remember-Me Database Repository",
        description = "Persists and loads data for Remember-Me.")
@Groups(groupSequence = {"Basic Settings", "Advanced Settings"}, openGroups = "Basic Settings")
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RememberMeRepositoryConfig {

    // Holds the same text as the tenantId field's name.
    static final String TENANT_ID_FIELD = "tenantId";

    @PluginProperty(displayName = "SQL Data Source", description = "Defines how connections to the database are obtained.",
            optional = false)
    @GroupProperty(groupIdentifier = "Basic Settings")
    private SqlDataSource sqlDataSource;

    @BooleanProperty(displayName = "Log Queries",
            description = "Enable to log SQL queries (only effective if the log level is at least INFO). Attention: query values "
                    + "(including potentially sensitive data) will be logged as well.",
            optional = true, defaultValue = "false")
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private boolean logQueries;

    // The negative lookahead rejects only the exact value no_tenant, so "no_tenant" is refused
    // while "no_tenant2" or "customerA" pass; values are capped at 50 characters.
    @StringProperty(displayName = "Tenant ID",
            description = "The value which is added to database records to distinguish between different tenants. The "
                    + "value is also used when retrieving data from the persistence. <br/>If no value is configured, "
                    + "then 'no_tenant' is used as value on the database.",
            validationRegex = "(?!no_tenant$).*",
            exampleValues = {"customerA", "customerB"}, optional = true, maxLength = 50)
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private String tenantId;

    // sqlDataSource must be set, because its database type is read here. The third argument is
    // null and the fourth an empty list. The tenant ID goes to TenantId.tenantId exactly as
    // configured, even when it is unset.
    public JooqConfig jooqConfig() {
        return new JooqConfig(sqlDataSource,
                sqlDataSource.getDbType(),
                null,
                List.of(),
                logQueries,
                TenantId.tenantId(tenantId));
    }

    public SqlDataSource getSqlDataSource() {
        return sqlDataSource;
    }

    // There is no matching getter for tenantId; it is read only through jooqConfig.
    public boolean isLogQueries() {
        return logQueries;
    }
}
