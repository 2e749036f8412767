/*
 * Gathers the settings for the relational store of OAuth 2.0 sessions and turns them into a
 * JooqConfig through jooqConfig(). The fields have no getters, so jooqConfig() is the only way
 * this class exposes them. The data source supplies both the connections and the database type,
 * and that type decides whether a sequence name is passed on. The two configurable table names are
 * mapped onto the fixed logical names token and token_assignment.
 */
package com.taldezo.iam.oauth2.application.configuration.session;

import com.taldezo.iam.core.misc.persistency.SqlDataSource;
import com.taldezo.iam.database.infrastructure.DatabaseType;
import com.taldezo.iam.database.infrastructure.JooqConfig;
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

import static com.taldezo.iam.database.infrastructure.IamTableMapping.iamTableMapping;
import static com.taldezo.iam.database.infrastructure.TenantId.tenantId;

/** The configuration for the OAuth2 session repository. */
@NoArgsConstructor
@AllArgsConstructor
@Builder
@Plugin(displayName = "OAuth 2.0 Session Repository",
        description = "OAuth 2.0 / OpenID Connect Session Repository for relational databases. " +
                "Stores information about the user's OAuth 2.0 sessions.")
@PluginLicenseRestriction(moduleAffiliation = "OAuthServer")
@Groups(groupSequence = {"Basic Settings", "Advanced Settings"},
        openGroups = "Basic Settings")
public class OAuth2SessionRepositoryConfig {

    // The only required property. jooqConfig() calls getDbType() on it directly, so a null data
    // source fails with a NullPointerException there.
    @PluginProperty(displayName = "SQL Data Source",
            description = "Defines how connections to the database are obtained.",
            optional = false)
    @GroupProperty(groupIdentifier = "Basic Settings")
    private SqlDataSource sqlDataSource;

    // Only the physical name changes here; jooqConfig() always maps it from the logical name
    // "token". For example, setting "sess_token" sends queries for token to sess_token.
    @StringProperty(description = "The name of the database table containing the tokens.",
            optional = true,
            defaultValue = "token")
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private String tokenTableName;

    @StringProperty(description = "The name of the database table containing the token assignments.",
            optional = true,
            defaultValue = "token_assignment")
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private String tokenAssignmentTableName;

    // Passed straight into JooqConfig. The description notes that logged queries include their
    // bound values.
    @BooleanProperty(displayName = "Log Queries",
            description = "<p>If enabled, all SQL queries executed on this repository will be written to the module's\n" +
                    "corresponding log file. This is only effective if the log level is set to at least INFO.</p>\n" +
                    "<p>Warning: query values (including potentially sensitive data) will be logged as well.</p>",
            optional = true,
            defaultValue = "false")
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private boolean logQueries;

    // Builds a new JooqConfig on every call from the current field values, with the tenant always
    // fixed to "no_tenant". The sequence name is given only for ORACLE: an ORACLE source gets
    // "oauth2_session_seq", and any other database type gets null.
    public JooqConfig jooqConfig() {
        return new JooqConfig(sqlDataSource,
                sqlDataSource.getDbType(),
                sqlDataSource.getDbType() == DatabaseType.ORACLE ? "oauth2_session_seq" : null,
                List.of(iamTableMapping("token", tokenTableName), iamTableMapping("token_assignment", tokenAssignmentTableName)),
                logQueries,
                tenantId("no_tenant"));
    }
}
