/*
 * Guice private module, tied to OAuth2ParRequestRepositoryConfig by the ModuleForConfig
 * annotation, that exposes the database settings and the tenant identifier for the PAR request
 * repository. Both providers build the tenant from the same config value, so the JooqConfig and
 * the TenantId binding carry the same tenant.
 */
package com.taldezo.iam.login.app.infrastructure.factory.oauth2.shared;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.database.infrastructure.JooqConfig;
import com.taldezo.iam.database.infrastructure.TenantId;
import com.taldezo.iam.oauth2.application.configuration.par.OAuth2ParRequestRepositoryConfig;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.List;

@ModuleForConfig(OAuth2ParRequestRepositoryConfig.class)
public class OAuth2ParRepositoryModule extends PrivateModule {

	@Provides
	@Exposed
	JooqConfig provideJooqConfig(final OAuth2ParRequestRepositoryConfig config) {
		// The data source is read twice from the config: once as the source itself and once for
		// its database type.
		return new JooqConfig(config.getSqlDataSource(),
			config.getSqlDataSource().getDbType(),
			null,
			List.of(),
			config.isLogQueries(),
			TenantId.tenantId(config.getTenantId()));
	}

	@Provides
	@Exposed
	TenantId provideTenantId(final OAuth2ParRequestRepositoryConfig config) {
		return TenantId.tenantId(config.getTenantId());
	}

	@Override
	protected void configure() {
		// bindings come from the provider methods
	}

}
