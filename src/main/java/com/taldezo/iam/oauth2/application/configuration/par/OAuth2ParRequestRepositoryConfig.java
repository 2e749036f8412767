/*
 * Describes the relational database store for pushed authorization requests: where connections
 * come from, whether executed queries are logged, and which tenant's records are read. The @Groups
 * annotation orders the properties into a basic group, opened by default, and an advanced group,
 * and each field names its group through @GroupProperty. All fields are private and have Lombok
 * getters. Instances can be made through the builder, the all-arguments constructor or the
 * no-arguments constructor.
 */
package com.taldezo.iam.oauth2.application.configuration.par;

import com.taldezo.iam.core.misc.persistency.SqlDataSource;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

import static lombok.AccessLevel.PRIVATE;

@Plugin(
        displayName = "OAuth 2.0 Pushed Authorization Request (PAR) Repository",
        description = """
                <p>OAuth 2.0 / OpenID Connect Pushed Authorization Request (PAR) Repository for relational databases.</p>
                <p>Requests made to the PAR endpoint are saved in this repository and later retrieved when the user makes a request
                to the authorization endpoint with the generated <tt>request_uri</tt>.</p>"""
)
@Groups(groupSequence = {"Basic Settings", "Advanced Settings"}, openGroups = "Basic Settings")
@PluginLicenseRestriction(moduleAffiliation = "OAuthServer")
@AllArgsConstructor
@Builder
@FieldDefaults(level = PRIVATE)
@Getter
@NoArgsConstructor
public class OAuth2ParRequestRepositoryConfig {

    // The only mandatory property here and the only one in the basic group, so the group that
    // opens by default holds exactly what must be filled in.
    @PluginProperty(
            displayName = "SQL Data Source",
            description = "Defines how connections to the database are obtained.",
            optional = false)
    @GroupProperty(groupIdentifier = "Basic Settings")
    SqlDataSource sqlDataSource;

    // Optional and false by default. Its description notes that logged queries carry their values.
    @GroupProperty(groupIdentifier = "Advanced Settings")
    @BooleanProperty(
            displayName = "Log Queries",
            description = """
                    <p>If enabled, all SQL queries executed on this repository will be written to the module's
                    corresponding log file. This is only effective if the log level is set to at least INFO.</p>
                    <p>Warning: query values (including potentially sensitive data) will be logged as well.</p>""",
            defaultValue = "false",
            optional = true)
    boolean logQueries;

    // The regex rejects only the exact value no_tenant, because the negative lookahead at the
    // start fails only when no_tenant is followed by the end of the input; customerA and
    // no_tenant_2 both pass. An empty value is allowed and stands for no_tenant, so excluding the
    // explicit spelling keeps it from matching the empty case. Values are capped at 50 characters.
    @GroupProperty(groupIdentifier = "Advanced Settings")
    @StringProperty(
            displayName = "Tenant ID",
            description = """
                    <p>Identifier added to the database records to distinguish between different tenants.
                    Only requests that match the tenant ID specified here will be retrieved on query.</p>
                    <p>If left empty, 'no_tenant' is used as the effective value for tenant ID.</p>""",
            optional = true,
            maxLength = 50,
            validationRegex = "(?!no_tenant$).*",
            exampleValues = {"customerA", "customerB"})
    private String tenantId;

}
