/*
 * Describes a scheduled OAuth 2.0 clean-up task through plugin properties and assembles the logic
 * that runs it. getLogic combines three parts: a repository built on the jOOQ configuration from
 * jooqConfig, the batch size, and an OAuth2CleanupTaskSettings carrying the two switches for
 * pushed authorization requests and accepted client assertions. jooqConfig maps the logical tables
 * token and token_assignment onto the configured physical names and fixes the tenant id to
 * "no_tenant". Each call to getLogic builds a fresh repository and logic object from the field
 * values at that moment.
 */
package com.taldezo.iam.servicecontainer.app.application.configuration.task.oauth2;

import com.taldezo.iam.core.misc.persistency.SqlDataSource;
import com.taldezo.iam.database.infrastructure.IamTableMapping;
import com.taldezo.iam.database.infrastructure.JooqConfig;
import com.taldezo.iam.database.infrastructure.TenantId;
import com.taldezo.iam.oauth2.infrastructure.repository.OAuth2CleanupRepositoryImpl;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.servicecontainer.api.application.configuration.task.TaskConfig;
import com.taldezo.iam.servicecontainer.api.domain.model.task.Task;
import com.taldezo.iam.servicecontainer.app.domain.model.task.oauth2.OAuth2CleanupTaskLogic;
import com.taldezo.iam.servicecontainer.app.domain.model.task.oauth2.OAuth2CleanupTaskSettings;
import com.google.common.annotations.VisibleForTesting;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

import java.util.List;

import static lombok.AccessLevel.PRIVATE;

/**
 * Task to clean up expired OAuth 2.0 tokens etc.
 */
@Plugin(
        description = """
                <p>Task to clean up expired OAuth 2.0 / OpenID Connect tokens and sessions etc.</p>
                <p>To minimize database locks, the task doesn't delete all expired items in one
                transaction but deletes the tokens in configurable batches.</p>
                <p>It is recommended to schedule this task with a daily interval during a time with a low database load.
                Depending on the total number of tokens and the number of deletable OAuth 2.0 tokens, the task
                might take some time, but a proper "Batch Size" will keep row locks at a minimum.</p>
                """,
        displayName = "OAuth 2.0 Clean-up Task"
)
@PluginLicenseRestriction(moduleAffiliation = "OAuthServer")
@Groups(
        groupSequence = {"Basic Settings", "Advanced Settings"},
        openGroups = "Basic Settings"
)
@FieldDefaults(level = PRIVATE)
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OAuth2CleanupTask implements TaskConfig {

    // Mandatory, because jooqConfig both hands it over as the connection source and calls
    // getDbType on it; a null value fails there with a NullPointerException.
    @PluginProperty(
            displayName = "SQL Data Source",
            description = "Defines how connections to the database are obtained.",
            optional = false
    )
    @GroupProperty(groupIdentifier = "Basic Settings")
    SqlDataSource sqlDataSource;

    // Passed unchanged to OAuth2CleanupTaskLogic. The Lombok builder leaves unset fields at Java
    // defaults (0, false, null), not at the declared plugin defaults, so code using the builder
    // must set this and the other fields explicitly.
    @IntegerProperty(
            description = """
                    <p>During cleanup, any expired entries are deleted in batches of this size.
                    This ensures that any row locks on the database are very short-lived and do not affect parallel
                    modifications. This value should not be set too high to prevent very long-running transactions.</p>
                    <p>Cleanup will repeatedly delete this number of database entries until all expired tokens, sessions,
                    pushed authorization requests and client assertions have been removed.
                    Therefore, this task can take some time when a lot of expired items are present.</p>
                    <p>This size should be chosen such that every batch does not take longer than 5 seconds. The average runtime
                    of the batches can be found in the task's logs.</p>
                    """,
            optional = true,
            defaultValue = 1000,
            minValue = 100,
            maxValue = 20000,
            exampleValues = {1000, 5000}
    )
    @GroupProperty(groupIdentifier = "Basic Settings")
    int batchSize;

    // Becomes the first argument of OAuth2CleanupTaskSettings; both switches are booleans, so
    // swapping their order in getLogic would still compile but exchange their meaning.
    @BooleanProperty(
            description = """
                    <p>If set to true, expired Pushed Authorization Requests will be removed during cleanup.</p>
                    <p>Note that if this is set to true, the database must contain an <tt>oauth2_par_request</tt> table;
                    otherwise an exception will be thrown during cleanup.</p>
                    """,
            optional = true,
            defaultValue = "true"
    )
    @GroupProperty(groupIdentifier = "Basic Settings")
    boolean cleanupPushedAuthorizationRequests;

    // Becomes the second argument of OAuth2CleanupTaskSettings, directly after
    // cleanupPushedAuthorizationRequests.
    @BooleanProperty(
            description = """
                    <p>If set to true, expired private key JWTs previously accepted as <tt>client_assertion</tt> during client
                    authentication will be removed during cleanup.</p>
                    <p>Note that if this is set to true, the database must contain an <tt>oauth2_accepted_client_assertions</tt>
                    table; otherwise an exception will be thrown during cleanup.</p>
                    """,
            optional = true,
            defaultValue = "true"
    )
    @GroupProperty(groupIdentifier = "Basic Settings")
    boolean cleanupAcceptedClientAssertions;

    // Physical name substituted for the logical table "token" in jooqConfig; the default "token"
    // maps the table onto itself.
    @StringProperty(
            description = "The name of the database table containing the tokens.",
            optional = true,
            defaultValue = "token"
    )
    @GroupProperty(groupIdentifier = "Advanced Settings")
    String tokenTableName;

    // Physical name substituted for the logical table "token_assignment"; the default keeps the
    // logical name unchanged.
    @StringProperty(
            description = "The name of the database table containing the token assignments.",
            optional = true,
            defaultValue = "token_assignment"
    )
    @GroupProperty(groupIdentifier = "Advanced Settings")
    String tokenAssignmentTableName;

    // Forwarded as the query-logging flag of JooqConfig; it has no effect on what is deleted.
    @BooleanProperty(
            description = """
                    <p>If enabled, all SQL queries executed during cleanup will be written to the module's
                    corresponding log file. This is only effective if the log level is set to at least INFO.</p>
                    <p>Warning: query values (including potentially sensitive data) will be logged as well.</p>""",
            displayName = "Log Queries",
            defaultValue = "false",
            optional = true
    )
    @GroupProperty(groupIdentifier = "Advanced Settings")
    boolean logQueries;

    @Override
    public Task getLogic() {
        // The repository and the logic are created anew on every call. The two booleans are
        // wrapped in a separate settings object, while batchSize is passed directly.
        return new OAuth2CleanupTaskLogic(new OAuth2CleanupRepositoryImpl(jooqConfig()),
                batchSize, new OAuth2CleanupTaskSettings(cleanupPushedAuthorizationRequests, cleanupAcceptedClientAssertions));
    }

    // Package-private so that tests can inspect the built jOOQ configuration without running the
    // task.
    @VisibleForTesting
    JooqConfig jooqConfig() {
        // The two mappings list logical names on the left and configured names on the right. For
        // example, tokenTableName "iam_token" makes queries for "token" address "iam_token".
        return new JooqConfig(sqlDataSource,
                sqlDataSource.getDbType(),
                null,
                List.of(
                        IamTableMapping.iamTableMapping("token", tokenTableName),
                        IamTableMapping.iamTableMapping("token_assignment", tokenAssignmentTableName)
                ),
                logQueries,
                TenantId.tenantId("no_tenant")
        );
    }
}
