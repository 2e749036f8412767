/*
 * Holds the 2FA database repository settings: the SQL data source, encryption of stored activation
 * codes, query logging and a tenant ID. The plugin framework fills these fields, and jooqConfig()
 * turns them into a JooqConfig. Three fields have Lombok getters, while tenantId has none and is
 * read only inside jooqConfig().
 */
package com.taldezo.iam.factor.application.configuration.airlock2fa;

import com.taldezo.iam.common.application.configuration.security.StorageEncryptionConfig;
import com.taldezo.iam.core.misc.persistency.SqlDataSource;
import com.taldezo.iam.database.infrastructure.DatabaseType;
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
import lombok.Getter;
import lombok.NoArgsConstructor;

import java.util.List;

@Builder
@NoArgsConstructor
@AllArgsConstructor
@Plugin(
    displayName = "Airlock 2FA Database Repository",
    description = "Persists and loads data for Airlock 2FA."
)
@Groups(
    groupSequence = {"Basic Settings", "Advanced Settings"},
    openGroups = "Basic Settings"
)
@PluginLicenseRestriction(moduleAffiliation = "Airlock2FA")
public final class Airlock2FARepositoryConfig {

  @Getter
  @PluginProperty(displayName = "SQL Data Source",
      description = "Defines how connections to the database are obtained.",
      optional = false
  )
  @GroupProperty(groupIdentifier = "Basic Settings")
  private SqlDataSource sqlDataSource;

  @Getter
  @PluginProperty(displayName = "Storage Encryption",
      description = """
          Defines how activation codes are encrypted when stored on the database. This ensures that an \
          adversary obtaining data from the database cannot read or modify activation codes without knowing the secret for decryption.""",
      optional = false
  )
  @GroupProperty(groupIdentifier = "Basic Settings")
  private StorageEncryptionConfig storageEncryptionConfig;

  // Lombok names the boolean getter isLogQueries(), which jooqConfig() passes on.
  @Getter
  @BooleanProperty(displayName = "Log Queries",
      description = """
          Enable to log SQL queries (only effective if the log level is at least INFO). \
          Attention: query values (including potentially sensitive data) will be logged as well.""",
      optional = true,
      defaultValue = "false"
  )
  @GroupProperty(groupIdentifier = "Advanced Settings")
  private boolean logQueries;

  // Package-visible constant whose text is the same as the name of the tenantId field below.
  static final String TENANT_ID_FIELD = "tenantId";
  // The anchored negative lookahead rejects only the exact value "no_tenant", so "no_tenantA" and
  // "xno_tenant" both pass. Values are capped at 50 characters, and the field stays null when
  // nothing is configured.
  @StringProperty(displayName = "Tenant ID",
      description = """
          The value which is added to database records to distinguish between different tenants. \
          The value is also used when retrieving data from the persistence."""
          + " <br/>If no value is configured, then 'no_tenant' is used as value on the database.",
      optional = true,
      maxLength = 50,
      exampleValues = {"customerA", "customerB"},
      validationRegex = "(?!no_tenant$).*"
  )
  @GroupProperty(groupIdentifier = "Advanced Settings")
  private String tenantId;

  // Builds a new JooqConfig on each call. sqlDataSource must be set first, because getDbType() is
  // called on it and a null source throws a NullPointerException.
  public JooqConfig jooqConfig() {
    // The arguments go in this order: source, database type, sequence name, an empty list, log
    // flag and tenant. A sequence name is given only for ORACLE, and every other database type
    // gets null. The raw tenantId, which may be null, is handed to TenantId.tenantId.
    return new JooqConfig(
        getSqlDataSource(),
        getSqlDataSource().getDbType(),
        getSqlDataSource().getDbType() == DatabaseType.ORACLE ? "airlock_2fa_user_seq" : null,
        List.of(),
        isLogQueries(),
        TenantId.tenantId(this.tenantId)
    );
  }
}
