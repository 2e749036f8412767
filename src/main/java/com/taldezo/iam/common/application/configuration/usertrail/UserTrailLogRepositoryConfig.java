/*
 * Holds the settings for the user trail log database repository and turns them into a repository
 * once the configuration is activated. The plugin framework fills the three annotated properties,
 * or the builder sets them. initRepository then calls jooqConfig, which combines the data source,
 * its database type, the query-logging flag and the tenant ID into a JooqConfig for
 * UserTrailLogRepositoryImpl. The repository field stays null until that activation hook has run.
 */
package com.taldezo.iam.common.application.configuration.usertrail;

import com.taldezo.iam.common.domain.model.usertrail.UserTrailLogRepository;
import com.taldezo.iam.common.infrastructure.usertrail.UserTrailLogRepositoryImpl;
import com.taldezo.iam.common.infrastructure.usertrail.UserTrailLogSettings;
import com.taldezo.iam.core.application.configuration.usertrail.UserTrailLogRepositoryGlobalSettings;
import com.taldezo.iam.core.misc.persistency.SqlDataSource;
import com.taldezo.iam.database.infrastructure.JooqConfig;
import com.taldezo.iam.database.infrastructure.TenantId;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import jakarta.annotation.Nullable;

import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

import static lombok.AccessLevel.PRIVATE;

@Getter
@FieldDefaults(level = PRIVATE)
@Plugin(
		description = "Persists and loads data for the User Trail Log.",
		displayName = "User Trail Log Database Repository"
)
@Groups(
		groupSequence = {
				"Basic Settings",
				"Advanced Settings"
		},
		openGroups = {"Basic Settings"}
)
@NoArgsConstructor
public final class UserTrailLogRepositoryConfig implements UserTrailLogRepositoryGlobalSettings {

	// Mandatory because jooqConfig dereferences it to read the database type.
	@PluginProperty(
			displayName = "SQL Data Source",
			description = "Database connection used to persist and load user trail log messages.",
			optional = false)
	@GroupProperty(groupIdentifier = "Basic Settings")
	SqlDataSource sqlDataSource;

	@BooleanProperty(
			displayName = "Log Queries",
			description = """
                    <p>If enabled, all SQL queries executed on this repository will be written to the module's
                    corresponding log file. This is only effective if the log level is set to at least INFO.</p>
                    <p>Note: This does not write the SQL statements to the User Trail Log.</p>
                    <p>Warning: query values (including potentially sensitive data) will be logged as well.</p>""",
			optional = true,
			defaultValue = "false")
	@GroupProperty(groupIdentifier = "Advanced Settings")
	boolean logQueries;

	// The lookahead regex rejects only the exact value no_tenant, so a tenant cannot claim the
	// name the description assigns to the empty case; no_tenant_a still passes.
	@StringProperty(
			displayName = "Tenant ID",
			description = """
					<p>Identifier added to the database records to distinguish between different tenants.
					Only logs that match the tenant ID specified here will be retrieved on query.</p>
					<p>If left empty, 'no_tenant' is used as the effective value for tenant ID.</p>""",
			optional = true,
			maxLength = 50,
			exampleValues = {"customerA", "customerB"},
			validationRegex = "(?!no_tenant$).*")
	@GroupProperty(groupIdentifier = "Advanced Settings")
	@Nullable
	String tenantId;

	// Built in initRepository rather than in a constructor, and read through the Lombok getter.
	UserTrailLogRepository repository;

	@Builder
	public UserTrailLogRepositoryConfig(SqlDataSource sqlDataSource, boolean logQueries, String tenantId) {
		this.sqlDataSource = sqlDataSource;
		this.logQueries = logQueries;
		this.tenantId = tenantId;
	}

	// Runs after activation because jooqConfig needs sqlDataSource to be set; a null data source
	// makes getDbType throw a NullPointerException here.
	@AfterConfigActivation
	void initRepository() {
		repository = new UserTrailLogRepositoryImpl(new UserTrailLogSettings(jooqConfig()));
	}


	// Builds a new JooqConfig on each call and passes the raw tenantId, null included, through
	// TenantId.tenantId.
	public JooqConfig jooqConfig() {
		return new JooqConfig(
				sqlDataSource,
				sqlDataSource.getDbType(),
				null, List.of(), logQueries, TenantId.tenantId(tenantId)
		);
	}


}
