/*
 * Holds the settings for storing verifiable credentials in a SQL database: a required data source,
 * an optional query-logging switch and an optional tenant value. The Groups annotation sets the
 * order of the two property groups and opens the basic one first, while each property picks its
 * group through GroupProperty. Lombok generates the getters, the builder and both constructors,
 * except for tenantId, whose getter is written by hand.
 */
package com.taldezo.iam.ssi.application.configuration;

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

@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Plugin(displayName = "VC Database Repository", description = "Persists Verifiable Credentials.")
@Groups(groupSequence = {VerifiableCredentialsRepositoryConfig.GROUP_ID_BASIC_VALUES,
        VerifiableCredentialsRepositoryConfig.GROUP_ID_ADVANCED}, openGroups = VerifiableCredentialsRepositoryConfig.GROUP_ID_BASIC_VALUES)
public final class VerifiableCredentialsRepositoryConfig {

    // Each group ID must match between groupSequence and the GroupProperty annotations, and these
    // constants keep them identical.
    static final String GROUP_ID_BASIC_VALUES = "Basic Settings";
    static final String GROUP_ID_ADVANCED = "Advanced Settings";

    @PluginProperty(displayName = "SQL Data Source", optional = false, description = "The SQL Data Source, which is used to persist the Verifiable Credentials issued by this service.")
    @GroupProperty(groupIdentifier = GROUP_ID_BASIC_VALUES)
    private SqlDataSource sqlDataSource;

    // SQL Queries are logged only if the application log level is set to INFO or lower.
    @BooleanProperty(displayName = "Log Queries", description = """
            Enable to log SQL queries (only effective if the log level is at least INFO).
            Attention: query values (including potentially sensitive data) will be logged as well.
            """, optional = true, defaultValue = "false")
    @GroupProperty(groupIdentifier = GROUP_ID_ADVANCED)
    private boolean logQueries;

    // The negative lookahead fails only when the whole value is exactly no_tenant, which is the
    // marker stored for unset tenants. This means a configured tenant can never be mistaken for
    // "no tenant", while other values such as no_tenant_x still pass.
    @StringProperty(displayName = "Tenant ID", description = """
            The value which is added to database records to distinguish between different tenants.
            The value is also used when retrieving data from the persistence. <br/>
            If no value is configured, then 'no_tenant' is used as the value on the database.
            """, optional = true, maxLength = 50, exampleValues = {"customerA", "customerB"},
            validationRegex = "(?!no_tenant$).*")
    @GroupProperty(groupIdentifier = GROUP_ID_ADVANCED)
    private String tenantId;

    // Lombok skips its own getter when one is written by hand, and this one exists so the result
    // can carry Nullable. Callers get null when no tenant is configured and must handle that case.
    @Nullable
    public String getTenantId() {
        return tenantId;
    }
}
