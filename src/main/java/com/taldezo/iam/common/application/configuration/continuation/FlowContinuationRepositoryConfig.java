/*
 * Holds the settings for a plugin that saves and loads flow continuation data in an SQL database:
 * a required data source, an optional query-logging switch and an optional tenant ID. The plugin
 * annotations say how each field is shown and validated, split into Basic and Advanced Settings
 * groups. Lombok supplies the builder, both constructors and the getters.
 */
package com.taldezo.iam.common.application.configuration.continuation;

import com.taldezo.iam.core.misc.persistency.SqlDataSource;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import jakarta.annotation.Nullable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Plugin(
        description = "Persists and loads data during flow continuation.",
        displayName = FlowContinuationRepositoryConfig.FLOW_CONTINUATION_DATABASE_REPOSITORY_DISPLAY_NAME)
@Groups(
        openGroups = "Basic Settings",
        groupSequence = {"Basic Settings", "Advanced Settings"}
)
@Builder
@AllArgsConstructor()
@NoArgsConstructor()
@Getter
public final class FlowContinuationRepositoryConfig {
    // Public constant so the @Plugin displayName above can refer to it, since annotation
    // attributes need a compile-time constant.
    public static final String FLOW_CONTINUATION_DATABASE_REPOSITORY_DISPLAY_NAME = "Flow Continuation Database Repository";

    // Marked non-optional, so a configuration of this plugin is expected to name a data source.
    @PluginProperty(
            description = "Defines how connections to the database are obtained.",
            displayName = "SQL Data Source",
            optional = false)
    @GroupProperty(groupIdentifier = "Basic Settings")
    private SqlDataSource sqlDataSource;

    // Sits in Advanced Settings with a false default, so query logging stays off unless it is
    // switched on.
    @BooleanProperty(
            description = "Enable to log SQL queries (only effective if the log level is at least INFO).\n"
                    + "Attention: query values (including potentially sensitive data) will be logged as well.",
            displayName = "Log Queries",
            optional = true,
            defaultValue = "false")
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private boolean logQueries;

    // The negative lookahead in the validation regex rejects exactly the value no_tenant, which is
    // kept for the unconfigured case. For example, customerA passes, no_tenant fails and
    // no_tenant_x still passes.
    @StringProperty(
            description = "The value which is added to database records to distinguish between different tenants.\n" +
                    "The value is also used when retrieving data from the persistence.</br>\n" +
                    "If no value is configured, then 'no_tenant' is used as value on the database.",
            displayName = "Tenant ID",
            optional = true,
            maxLength = 50,
            exampleValues = {"customerA", "customerB"},
            validationRegex = "(?!no_tenant$).*"
    )
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private String tenantId;

    // Written by hand so it carries @Nullable, because the field stays null when no tenant is set.
    // Lombok's @Getter does not generate a second getter with the same name.
    @Nullable
    public String getTenantId() {
        return tenantId;
    }
}
