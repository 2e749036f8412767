/*
 * Plugin configuration for the technical-client database repository: data source, storage
 * encryption, query logging, tenant ID and a legacy cipher, grouped for display. Lombok generates
 * getters, a builder and constructors with no arguments and with all arguments. jooqConfig()
 * combines the data source, the logging flag and the tenant into a new JooqConfig on each call.
 * Storage encryption and cipher are not part of that object and are exposed only through their
 * getters.
 */
package com.taldezo.iam.techclient.application.configuration;

import com.taldezo.iam.common.application.configuration.security.StorageEncryptionConfig;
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
import com.taldezo.iam.security.util.crypto.StringCipher;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * The three group names here are the ones each property below refers to in its groupIdentifier;
 * only Basic Settings starts open.
 */
@Plugin(
	description = "Persists and loads technical clients and associated data from the configured data source.",
	displayName = "Technical Client Database Repository"
)
@PluginLicenseRestriction(moduleAffiliation = "TechClients")
@Groups(
	groupSequence = {"Basic Settings", "Advanced Settings", "Legacy Settings"},
	openGroups = {"Basic Settings"}
)
@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public final class TechClientRepositoryConfig {

	// Mandatory because jooqConfig() calls getDbType() on it, so a null data source there throws a
	// NullPointerException.
	@PluginProperty(
		displayName = "SQL Data Source",
		description = "Defines how connections to the database are obtained.",
		optional = false
	)
	@GroupProperty(groupIdentifier = "Basic Settings")
	private SqlDataSource sqlDataSource;

	@PluginProperty(
		displayName = "Storage Encryption",
		description = "Defines how sensitive values are encrypted when stored on the database. This ensures that" +
			" an adversary obtaining data from the database cannot read or modify sensitive values without" +
			" knowing the secret for decryption.",
		optional = false
	)
	@GroupProperty(groupIdentifier = "Basic Settings")
	private StorageEncryptionConfig storageEncryptionConfig;

	// A primitive boolean, so it is false unless set; jooqConfig() passes it through unchanged.
	@BooleanProperty(
		displayName = "Log Queries",
		description = "Enable to log SQL queries (only effective if the log level is at least INFO). Attention:"
			+ " query values (including potentially sensitive data) will be logged as well.",
		optional = true,
		defaultValue = "false"
	)
	@GroupProperty(groupIdentifier = "Advanced Settings")
	private boolean logQueries;

	// The regex rejects only the exact value no_tenant: customerA and no_tenant2 both match, while
	// no_tenant fails the lookahead.
	@StringProperty(
		displayName = "Tenant ID",
		description = "The value which is used in queries related to technical clients to distinguish between different "
			+ "tenants.<p>If no value is configured, then 'no_tenant' is used as value on the database.</p>",
		optional = true,
		maxLength = 50,
		exampleValues = {"customerA", "customerB"},
		/*
		 * The value 'no_tenant' is used on the database if no tenant ID is given,
		 * so it must not be configured explicitly.
		 */
		validationRegex = "(?!no_tenant$).*"
	)
	@GroupProperty(groupIdentifier = "Advanced Settings")
	private String tenantId;

	// Holds the tenantId field's name as a string and is visible within this package.
	static final String TENANT_ID_FIELD = "tenantId";
	// Optional and not passed into jooqConfig(); it is read only through its getter.
	@PluginProperty(
		description = "<p>Cipher to encrypt and decrypt sensitive values in the database.</p>"
			+ "<p>This setting is deprecated and has been replaced by <i>Storage Encryption</i>."
			+ " If set, this property was configured by an automatic configuration migration and should not be changed manually. The property takes"
			+ " precedence over <i>Storage Encryption</i>,"
			+ " which means that OAuth 2.0 client secrets will be encrypted / decrypted using this cipher"
			+ " for backward compatibility."
			+ " Other secrets on the DB are not affected by this property."
			+ " <p>To migrate from <i>Cipher</i> to <i>Storage Encryption</i>, encrypted"
			+ " data on the DB must be changed manually. Please contact Airlock Support for further guidelines.</p>",
		optional = true)
	@GroupProperty(groupIdentifier = "Legacy Settings")
	private StringCipher cipher;

	// The database type comes from the data source itself, so the two arguments always agree; the
	// third argument is fixed to null and the fourth to an empty list.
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
