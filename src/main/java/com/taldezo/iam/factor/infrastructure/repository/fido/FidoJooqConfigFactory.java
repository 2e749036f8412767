/*
 * Builds the JooqConfig that the FIDO persistence classes use from a FidoRepositoryConfig. It
 * takes the data source, that source's database type, the query-logging flag and the tenant ID
 * from the config.
 */
package com.taldezo.iam.factor.infrastructure.repository.fido;

import com.taldezo.iam.database.infrastructure.DatabaseType;
import com.taldezo.iam.database.infrastructure.JooqConfig;
import com.taldezo.iam.database.infrastructure.TenantId;
import com.taldezo.iam.factor.application.configuration.fido.FidoRepositoryConfig;

import java.util.List;

import lombok.NonNull;

public final class FidoJooqConfigFactory {

  private FidoJooqConfigFactory() {
    // Avoid this util class to be instantiated
  }

  public static JooqConfig createJooqConfig(@NonNull final FidoRepositoryConfig repositoryConfig) {
    // The third argument depends on the database type: an ORACLE data source gets the string
    // "fido_user_seq", and any other type gets null.
    return new JooqConfig(
        repositoryConfig.getSqlDataSource(),
        repositoryConfig.getSqlDataSource().getDbType(),
        (repositoryConfig.getSqlDataSource().getDbType() == DatabaseType.ORACLE)
            ? "fido_user_seq"
            : null,
        List.of(),
        repositoryConfig.isLogQueries(),
        TenantId.tenantId(repositoryConfig.getTenantId()));
  }
}
