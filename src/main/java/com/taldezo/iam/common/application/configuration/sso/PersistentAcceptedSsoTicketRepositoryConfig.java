/*
 * Configures the database-backed repository of accepted SSO tickets and turns its settings into a
 * JooqConfig for database access. The data source, query-logging flag and tenant ID are set
 * through field population or the builder. The class has no getters, so jooqConfig() is the only
 * place in the shown code that reads them. The settings are split into a basic and an advanced
 * group, and only the basic group is opened.
 */
package com.taldezo.iam.common.application.configuration.sso;

import com.taldezo.iam.core.application.configuration.AcceptedSsoTicketRepositoryConfig;
import com.taldezo.iam.core.misc.persistency.SqlDataSource;
import com.taldezo.iam.database.infrastructure.JooqConfig;
import com.taldezo.iam.database.infrastructure.TenantId;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

import java.util.List;

@Plugin(
		displayName = "Persistent Accepted SSO Tickets Repository",
		description = "<p>Repository that stores accepted SSO tickets in a database.</p>" +
				"<p>The tickets are stored to prevent replay attacks.</p>" +
				"<p>For cleaning up expired tickets, the " + PersistentAcceptedSsoTicketRepositoryConfig.ACCEPTED_SSO_TICKETS_CLEANUP_TASK_DISPLAY_NAME +
				" has to be configured in the service container.</p>"
)
@Groups(
		groupSequence = {"Basic Settings", "Advanced Settings"},
		openGroups = "Basic Settings"
)
@FieldDefaults(level = AccessLevel.PRIVATE)
@Builder
@NoArgsConstructor
@AllArgsConstructor
public final class PersistentAcceptedSsoTicketRepositoryConfig implements AcceptedSsoTicketRepositoryConfig {

	// A compile-time constant, which lets it be concatenated into the @Plugin description above;
	// it names the cleanup task that must be configured for expired tickets to be removed.
	public static final String ACCEPTED_SSO_TICKETS_CLEANUP_TASK_DISPLAY_NAME = "Accepted SSO Tickets Clean-up Task";

	@PluginProperty(
			displayName = "SQL Data Source",
			description = "Database connection used to persist accepted SSO Tickets.",
			optional = false
	)
	@GroupProperty(groupIdentifier = "Basic Settings")
	private SqlDataSource sqlDataSource;

	// The annotation default is false, and an unset primitive boolean is also false, so builder
	// and no-args instances match the documented default.
	@BooleanProperty(
			displayName = "Log Queries",
			description = """
					<p>If enabled, all SQL queries executed on this repository will be written to the module's
					corresponding log file. This is only effective if the log level is set to at least INFO.</p>
					""",
			optional = true,
			defaultValue = "false"
	)
	@GroupProperty(groupIdentifier = "Advanced Settings")
	private boolean logQueries;

	@StringProperty(
			displayName = "Tenant ID",
			description = """
					<p>Identifier added to the database records to distinguish between different tenants.</p>
					<p>If left empty, 'no_tenant' is used as the effective value for tenant ID.</p>""",
			optional = true,
			maxLength = 50,
			exampleValues = {"customerA", "customerB"},
			validationRegex = "(?!no_tenant$).*"
	)
	@GroupProperty(groupIdentifier = "Advanced Settings")
	private String tenantId;

	// Builds a new JooqConfig on every call from the current field values, taking the database
	// type from the data source itself; a null sqlDataSource, which is possible before the
	// required property is set, fails with a NullPointerException on getDbType().
	public JooqConfig jooqConfig() {
		return new JooqConfig(
				sqlDataSource,
				sqlDataSource.getDbType(),
				null,
				List.of(),
				logQueries,
				TenantId.tenantId(tenantId)
		);
	}
}
