/*
 * Configures where FIDO data is stored: a required SQL data source, plus optional settings for
 * query logging, a tenant marker and whether registration transports are persisted. The @Groups
 * annotation orders the properties into Basic and Advanced groups, and only Basic is open by
 * default. Lombok supplies getters, a builder and both constructors. The class holds values only
 * and contains no logic.
 */
package com.taldezo.iam.factor.application.configuration.fido;

import com.taldezo.iam.core.misc.persistency.SqlDataSource;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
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
    displayName = "FIDO Database Repository",
    description = "Persists and loads data for FIDO."
)
@PluginLicenseRestriction(moduleAffiliation = "FIDO")
@Groups(
    groupSequence = {
        "Basic Settings",
        "Advanced Settings"
    },
    openGroups = {
        "Basic Settings"
    }
)
@Builder
@Getter
@NoArgsConstructor
@AllArgsConstructor
public final class FidoRepositoryConfig {

    // This is the only non-optional property and the only one placed in the open Basic Settings
    // group.
    @PluginProperty(
        displayName = "SQL Data Source",
        description = "Defines how connections to the database are obtained.",
        optional = false
    )
    @GroupProperty(groupIdentifier = "Basic Settings")
    private SqlDataSource sqlDataSource;

    // A primitive boolean, so it reads false when unset, which matches the declared default.
    @BooleanProperty(
        displayName = "Log Queries",
        description = "Enable to log SQL queries (only effective if the log level is at least INFO)." +
            "\nAttention: query values (including potentially sensitive data) will be logged as well." +
            "\n",
        optional = true,
        defaultValue = "false"
    )
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private boolean logQueries;

    // The regex keeps a configured tenant from colliding with the placeholder used when none is
    // set. The negative lookahead fails only when the value, from its start, is exactly no_tenant.
    // Under a whole-value match, "no_tenant" is therefore refused, while "no_tenant2" or
    // "customerA" pass. Leaving the property unset gives null.
    @StringProperty(
        displayName = "Tenant ID",
        description =
        // @formatter:off
            "The value which is added to database records to distinguish between different tenants." +
            "\n" +
            "The value is also used when retrieving data from the persistence. <br/>" +
            "\n" +
            "If no value is configured, then 'no_tenant' is used as value on the database." +
            "\n" ,
            // @formatter:on
        optional = true,
        maxLength = 50,
        exampleValues = { "customerA", "customerB" },
        validationRegex = "(?!no_tenant$).*"
    )
    @GroupProperty(groupIdentifier = "Advanced Settings")
    @Nullable
    private String tenantId;
    // Holds the tenant field's name as text, so it must stay equal to the field name.
    static final String TENANT_ID_FIELD = "tenantId";

    // The declared default is true, so a configuration that omits this property persists
    // transports with each credential. That relies on the database schema from the release 8.4
    // migration.
    @BooleanProperty(
        description =
            """
            <p>When enabled, the transports which were used for registering a credential will be persisted with the credential.
            During authentication this can be used to already select the correct transports, which can strongly improve the user experience.</p>
            <p>When disabled, users have to select from all allowed transports, even if some of them are not supported by their credential.</p>
            <p><em>To use this feature, the DB migration for release 8.4 must have been carried out.</em></p>
            """,
        defaultValue = "true",
        optional = true
    )
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private boolean persistTransports;
}
