/*
 * Describes the relational database behind the OAuth 2.0 consent repository and converts it into a
 * JooqConfig. The plugin framework fills the data source, the query logging flag and the tenant
 * ID, and jooqConfig() combines them. OAuth2ConsentConsistencyUserChangeListener uses the result
 * to build an OAuth2ConsentRepositoryImpl, and OAuth2ConsentStorageConfig also holds an instance
 * of this class.
 */
package com.taldezo.iam.oauth2.application.configuration.consentstorage;

import com.taldezo.iam.core.misc.persistency.SqlDataSource;
import com.taldezo.iam.database.infrastructure.JooqConfig;
import com.taldezo.iam.database.infrastructure.TenantId;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import java.util.List;

@Plugin(
        displayName = "OAuth 2.0 Consent Repository",
        description = "OAuth 2.0 / OpenID Connect Consent Repository for relational databases. "
                + "For each OAuth 2.0 / OpenID Connect Authorization Server and Client, the consent repository stores "
                + "whether the user has granted or denied a certain OAuth 2.0 scope.")
@Groups(
        groupSequence = {"Basic Settings", "Advanced Settings"},
        openGroups = {"Basic Settings"})
@Builder
@NoArgsConstructor
@AllArgsConstructor
@PluginLicenseRestriction(moduleAffiliation = "OAuthServer")
public class OAuth2ConsentRepositoryConfig {

    // Required property. jooqConfig() dereferences it twice, so it must be set before that call.
    @PluginProperty(
            displayName = "SQL Data Source",
            description = "Defines how connections to the database are obtained.",
            optional = false
    )
    @GroupProperty(groupIdentifier = "Basic Settings")
    private SqlDataSource sqlDataSource;

    // Primitive boolean, so it is false unless it is configured.
    @BooleanProperty(
            displayName = "Log Queries",
            description = "<p>If enabled, all SQL queries executed on this repository will be written to the module's\n"
                    + "corresponding log file. This is only effective if the log level is set to at least INFO.</p>\n"
                    + "<p>Warning: query values (including potentially sensitive data) will be logged as well.</p>",
            optional = true,
            defaultValue = "false")
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private boolean logQueries;

    // According to the description, queries return only consents that carry this tenant ID. The
    // regex refuses exactly 'no_tenant', while a longer value such as 'no_tenant2' still passes,
    // so a configured tenant cannot collide with that placeholder.
    @StringProperty(
            displayName = "Tenant ID",
            description = "<p>Identifier added to the database records to distinguish between different tenants.\n"
                    + "Only consents that match the tenant ID specified here will be retrieved on query.</p>\n"
                    + "<p>If left empty, 'no_tenant' is used as the effective value for tenant ID.</p>",
            optional = true,
            maxLength = 50,
            exampleValues = {"customerA", "customerB"},
            validationRegex = "(?!no_tenant$).*"
    )
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private String tenantId;


    // Creates a fresh JooqConfig on every call. In the listener, createRepository calls it once
    // after activation.
    public JooqConfig jooqConfig() {
        return new JooqConfig(sqlDataSource, sqlDataSource.getDbType(), null, List.of(), logQueries,
                TenantId.tenantId(tenantId));
    }
}
