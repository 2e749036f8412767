/*
 * Holds the settings for the event outbox repository, split into a basic and an advanced group
 * with the basic one opened first, and turns them into a JooqConfig. jooqConfig combines the SQL
 * data source, that source's database type, the query-logging flag and a tenant id built from the
 * configured string. Lombok supplies the builder and both constructors.
 */
package com.taldezo.iam.common.application.configuration.event;

import com.taldezo.iam.core.misc.persistency.SqlDataSource;
import com.taldezo.iam.database.infrastructure.JooqConfig;
import com.taldezo.iam.database.infrastructure.TenantId;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(description = "Settings for the event outbox repository.")
@Groups(groupSequence = {"Basic Settings", "Advanced Settings"}, openGroups = "Basic Settings")
@Builder
@NoArgsConstructor
@AllArgsConstructor
public final class OutboxRepositoryConfig {

	@PluginProperty(displayName = "SQL Data Source",
			description = "Database connection used to persist events in the outbox.",
			optional = false)
	@GroupProperty(groupIdentifier = "Basic Settings")
	private SqlDataSource sqlDataSource;

	// The lookahead rejects a value that is exactly no_tenant, so the literal value the
	// description names cannot be entered by hand, while no_tenant2 or customerA still match the
	// trailing .* pattern.
	@StringProperty(displayName = "Tenant ID",
			description = """
					<p>Identifier added to the database records to distinguish between different tenants.</p>
					<p>If left empty, 'no_tenant' is used as the effective value for tenant ID.</p>""",
			optional = true,
			maxLength = 50,
			exampleValues = {"customerA", "customerB"},
			validationRegex = "(?!no_tenant$).*")
	@GroupProperty(groupIdentifier = "Advanced Settings")
	private String tenantId;

	@BooleanProperty(displayName = "Log Queries",
			description = """
					Enable to log SQL queries (only effective if the log level is at least INFO).
					Attention: query values (including potentially sensitive data) will be logged as well.""",
			defaultValue = "false", optional = true)
	@GroupProperty(groupIdentifier = "Advanced Settings")
	private boolean logQueries;


	// Requires sqlDataSource to be set, since calling getDbType on null throws a
	// NullPointerException; the tenant string goes to TenantId.tenantId unchanged, including null
	// or empty.
	public JooqConfig jooqConfig() {
		return new JooqConfig(sqlDataSource, sqlDataSource.getDbType(), null, List.of(),
				logQueries, TenantId.tenantId(tenantId));
	}

}
