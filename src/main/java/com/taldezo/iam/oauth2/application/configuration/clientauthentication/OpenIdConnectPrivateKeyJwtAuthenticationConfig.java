/*
 * Holds the plugin settings for private_key_jwt client authentication and turns them into a
 * JooqConfig for the database where seen JWT IDs are stored. The plugin framework fills the three
 * annotated fields from configuration and shows them under Basic and Advanced Settings.
 * jooqConfig() then combines the data source, its database type, the query logging flag and the
 * wrapped tenant ID. Call jooqConfig() only after sqlDataSource has been set.
 */
package com.taldezo.iam.oauth2.application.configuration.clientauthentication;

import com.taldezo.iam.core.misc.persistency.SqlDataSource;
import com.taldezo.iam.database.infrastructure.JooqConfig;
import com.taldezo.iam.database.infrastructure.TenantId;
import com.taldezo.iam.oauth2.api.application.configuration.clientauthentication.OAuth2ClientAuthenticationConfig;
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

@Builder
@NoArgsConstructor
@AllArgsConstructor
@Plugin(
        displayName = "OIDC Private Key JWT Authentication",
        description = "Configures a client authentication that is based "
                + "on a <a href=\"https://openid.net/specs/openid-connect-core-1_0.html#ClientAuthentication\" "
                + "target=\"_blank\"><tt>private_key_jwt</tt></a>.\n"
                + "<p>The subject and issuer claim in the JWT must be equal to the identifier of a client\n "
                + "(client_id). The client must have a public key registered in order to verify the signature of the JWT"
                + ".</p>\n"
                + "<p>Note: JWTs are persisted, the 'jti' claim must be unique during the lifetime of a JWT (i.e. "
                + "until it expires). If a JWT with a previously seen 'jti' claim is sent, authentication fails.\n"
                + " Automatic removal of persisted JWTs (after expiry) can be configured in an OAuth 2.0 Clean-up "
                + "Task.</p>\n"
)
@Groups(
        groupSequence = {"Basic Settings", "Advanced Settings"},
        openGroups = {"Basic Settings"})
@PluginLicenseRestriction(moduleAffiliation = "OAuthServer")
public final class OpenIdConnectPrivateKeyJwtAuthenticationConfig implements OAuth2ClientAuthenticationConfig {

    // Required property. jooqConfig() reads both the connection source and its database type from
    // it, so a null value makes that method throw NullPointerException.
    @PluginProperty(
            displayName = "SQL Data Source",
            description = "Defines where the JWT ID ('jti' claim of the JWT) is persisted.",
            optional = false
    )
    @GroupProperty(groupIdentifier = "Basic Settings")
    private SqlDataSource sqlDataSource;


    // Passed straight to JooqConfig. Because it is a primitive, it stays false when it is not
    // configured.
    @GroupProperty(groupIdentifier = "Advanced Settings")
    @BooleanProperty(description = "Enable to log SQL queries (only effective if the log level is at least INFO).\n"
            + "Attention: query values (including potentially sensitive data) will be logged as well.\n",
            optional = true,
            defaultValue = "false")
    private boolean logQueries;

    // The validation regex rejects only the exact value 'no_tenant'. For that input the lookahead
    // matches at the start and the pattern fails, while 'no_tenantA' or 'customerA' pass. This
    // keeps the placeholder named in the description out of configured values.
    @GroupProperty(groupIdentifier = "Advanced Settings")
    @StringProperty(
            displayName = "Tenant ID",
            description = "<p>Identifier added to the database records to distinguish between different tenants.</p>\n"
                    + "<p>If left empty, 'no_tenant' is used as the effective value for tenant ID.</p>",
            optional = true,
            maxLength = 50,
            exampleValues = {"customerA", "customerB"},
            validationRegex = "(?!no_tenant$).*"
    )
    private String tenantId;

    // Builds a new JooqConfig on each call instead of caching one. The tenant string, which may be
    // null or empty since the property is optional, is handed to TenantId.tenantId unchanged.
    public JooqConfig jooqConfig() {
        return new JooqConfig(sqlDataSource, sqlDataSource.getDbType(), null, List.of(), logQueries,
                TenantId.tenantId(tenantId));
    }
}
