/*
 * Configures account link storage in a relational database and turns that configuration into a
 * persister. The annotated fields are filled from plugin configuration, and a validator checks
 * that a sequence is set when the data source is Oracle. After activation, initPersister builds
 * the persister from jooqConfig. Callers must wait for activation before calling persister(),
 * which returns null until then. jooqConfig combines the data source, its database type, the
 * sequence, the table mapping, query logging and the tenant into one JooqConfig.
 */
package com.taldezo.iam.common.application.configuration.accountlink.persistence;

import com.taldezo.iam.common.application.configuration.TenantIdConfig;
import com.taldezo.iam.common.domain.service.accountlink.persistence.AccountLinkPersister;
import com.taldezo.iam.common.infrastructure.repository.AccountLinkDatabasePersisterImpl;
import com.taldezo.iam.core.infrastructure.db.OracleSequenceCheck;
import com.taldezo.iam.core.misc.persistency.SqlDataSource;
import com.taldezo.iam.database.infrastructure.IamTableMapping;
import com.taldezo.iam.database.infrastructure.JooqConfig;
import com.taldezo.iam.database.infrastructure.TenantId;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.google.common.annotations.VisibleForTesting;

import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Plugin(displayName = "Account Link Database Repository",
		description = "Account Link Repository for relational databases. Stores information about linked accounts.")
@PluginLicenseRestriction(moduleAffiliation = {"OAuthAccountLinking", "OAuthSocialRegistration"})
@NoArgsConstructor(force = true)
public final class AccountLinkDatabasePersisterConfig implements AccountLinkPersisterConfig {

	public static final String ORACLE_SEQUENCE_NAME = "account_link_seq";

	@Getter
	@PluginProperty(displayName = "SQL Data Source",
			description = "Defines how connections to the database are obtained.", optional = false)
	private SqlDataSource sqlDataSource;

	// Holds the exact name of the sqlDataSource field so the Oracle check can refer to that
	// property by name; renaming the field means changing this value too.
	@VisibleForTesting
	static final String SQL_DATA_SOURCE_FIELD = "sqlDataSource";

	@StringProperty(description = "The name of the database table containing the account links.", optional = true, defaultValue = "account_link")
	private String tableName;

	@StringProperty(description = "The name of the database sequence providing primary keys (Oracle only). " +
			"If left empty, Airlock IAM expects the database to support auto-increment columns (SQL Server, MySQL).", optional = true, suggestedValues = ORACLE_SEQUENCE_NAME)
	private String sequenceName;

	@VisibleForTesting
	static final String SEQUENCE_NAME_FIELD = "sequenceName";

	// The validation regex rejects the exact value no_tenant, so a configured tenant can never be
	// the same as the value used when no tenant is configured.
	@StringProperty(displayName = "Tenant ID",
			description = "The value which is added to account links to distinguish between different tenants. " +
					"The value is also used when retrieving account links from the persistence. <br/>" +
					"If no value is configured, then 'no_tenant' is used as value on the database.", optional = true, maxLength = 50, exampleValues = {"customerA", "customerB"},
			validationRegex = TenantIdConfig.VALID_TENANT_ID_REGEX)
	private String tenantId;
	@VisibleForTesting
	static final String TENANT_ID_FIELD = "tenantId";

	@BooleanProperty(displayName = "Log Queries",
			description = "Enable to log SQL queries (only effective if the log level is at least INFO). " +
					"Attention: query values (including potentially sensitive data) will be logged as well.",
			optional = true,
			defaultValue = "false")
	private boolean logQueries;

	// Built once by initPersister and then returned by every persister() call; it stays null until
	// activation has run.
	private AccountLinkPersister persister;

	@Builder
	public AccountLinkDatabasePersisterConfig(final SqlDataSource sqlDataSource,
											  final String tableName,
											  final String sequenceName,
											  final String tenantId,
											  final boolean logQueries) {
		this.sqlDataSource = sqlDataSource;
		this.tableName = tableName;
		this.sequenceName = sequenceName;
		this.tenantId = tenantId;
		this.logQueries = logQueries;
	}

	// Delegates to OracleSequenceCheck with the two field-name constants, so it can inspect the
	// configured data source and sequence; the four remaining parameters are passed through
	// unchanged.
	@ConfigurationValidator
	@SuppressWarnings("unused")
	static void checkSequencePresentIfOracleDetected(final PluginConfiguration config,
													 final ConfigurationEnvironment env,
													 final ConfigurationContext context,
													 final Environment validationEnv) throws ConfigurationException {
		OracleSequenceCheck.oracleSequenceCheck(SQL_DATA_SOURCE_FIELD, SEQUENCE_NAME_FIELD).check(config, env, context, validationEnv);
	}

	@AfterConfigActivation
	void initPersister() {
		// Runs after the configuration is activated, when the data source and the other properties
		// have been set, so jooqConfig can read them.
		persister = new AccountLinkDatabasePersisterImpl(jooqConfig());
	}

	@Override
	public AccountLinkPersister persister() {
		return persister;
	}

	@Override
	@VisibleForTesting
	public JooqConfig jooqConfig() {
		// Builds a new JooqConfig on every call. A null tenantId falls back to no_tenant, while a
		// value such as customerA is passed as is. The configured table name goes to
		// IamTableMapping together with the name account_link.
		return new JooqConfig(getSqlDataSource(),
				getSqlDataSource().getDbType(),
				sequenceName,
				IamTableMapping.iamTableMappings(tableName, "account_link"),
				logQueries,
				TenantId.tenantId(tenantId != null ? tenantId : "no_tenant"));
	}
}
