/*
 * Plugin configuration for the database that stores device usage data: a data source, a
 * query-logging flag and a tenant ID. Lombok generates the builder and both constructors.
 * jooqConfig turns these three values into a new JooqConfig on each call, and the consistency
 * listener uses that JooqConfig to create its repository.
 */
package com.taldezo.iam.common.application.configuration.device;

import com.taldezo.iam.core.application.configuration.device.DeviceUsageRepositoryGlobalSettings;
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

@Plugin(displayName = "Device Usage Database Repository",
        description = "Persists and loads Device Usage data.")
@Groups(groupSequence = {"Basic Settings", "Advanced Settings"}, openGroups = {"Basic Settings"})
@Builder
@NoArgsConstructor
@AllArgsConstructor
public final class DeviceUsageRepositoryConfig
        implements DeviceUsageRepositoryGlobalSettings {

    // Required; jooqConfig reads the database type from it, so a missing data source makes that
    // call fail with a NullPointerException.
    @PluginProperty(
            displayName = "SQL Data Source",
            description = "Database connection used to persist and load device usage data.",
            optional = false)
    @GroupProperty(groupIdentifier = "Basic Settings")
    private SqlDataSource sqlDataSource;

    // A primitive boolean, so leaving it unset in the builder also yields false, matching the
    // declared default.
    @BooleanProperty(displayName = "Log Queries",
            description = "<p>If enabled, all SQL queries executed on this repository will be written to the module's\n"
                    + "corresponding log file. This is only effective if the log level is set to at least INFO.</p>\n"
                    + "<p>Warning: query values (including potentially sensitive data) will be logged as well.</p>",
            optional = true,
            defaultValue = "false")
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private boolean logQueries;

    // The negative lookahead rejects exactly "no_tenant", while values such as "no_tenant2" or
    // "customerA" pass; maxLength caps the value at 50 characters. The raw string, including null
    // or empty, is handed to TenantId.tenantId unchanged.
    @StringProperty(displayName = "Tenant ID",
            description = "<p>Identifier added to the database records to distinguish between different tenants.\n"
                    + "Only logs that match the tenant ID specified here will be retrieved on query.</p>\n"
                    + "<p>If left empty, 'no_tenant' is used as the effective value for tenant ID.</p>",
            optional = true,
            maxLength = 50,
            exampleValues = {"customerA", "customerB"},
            validationRegex = "(?!no_tenant$).*")
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private String tenantId;

    public JooqConfig jooqConfig() {
        // Arguments in order: the data source, its database type, null, an empty immutable list,
        // the logging flag and the wrapped tenant ID.
        return new JooqConfig(
                sqlDataSource,
                sqlDataSource.getDbType(),
                null,
                List.of(),
                logQueries,
                TenantId.tenantId(tenantId));
    }
}
