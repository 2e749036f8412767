/*
 * Guice private module for the step that changes the display name of a FIDO credential. It takes
 * the FIDO repository config from the step configuration and turns it into FidoRepositorySettings
 * with a freshly built JooqConfig. It adds a default attestation-object factory and a metadata
 * registry. Only FidoUserCredentialRepository is exposed; the other bindings stay private to the
 * module.
 */
package com.taldezo.iam.flow.shared.infrastructure.factory;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.database.infrastructure.JooqConfig;
import com.taldezo.iam.database.infrastructure.TenantId;
import com.taldezo.iam.factor.application.configuration.fido.FidoRepositoryConfig;
import com.taldezo.iam.factor.domain.model.fido.FidoAuthenticatorMetadataRegistry;
import com.taldezo.iam.factor.domain.model.fido.FidoAuthenticatorMetadataRegistryImpl;
import com.taldezo.iam.factor.domain.model.fido.FidoUserCredentialFactory;
import com.taldezo.iam.factor.domain.model.fido.FidoUserCredentialFactoryImpl;
import com.taldezo.iam.factor.domain.model.fido.FidoUserCredentialRepository;
import com.taldezo.iam.factor.domain.model.fido.registration.FidoExistingAttestationObjectFactory;
import com.taldezo.iam.factor.domain.model.fido.registration.FidoExistingAttestationObjectFactoryImpl;
import com.taldezo.iam.factor.infrastructure.repository.fido.FidoRepositorySettings;
import com.taldezo.iam.factor.infrastructure.repository.fido.FidoUserCredentialRepositoryImpl;
import com.taldezo.iam.flow.shared.application.configuration.step.ApplyFidoCredentialDisplayNameChangeConfig;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.List;

@ModuleForConfig(ApplyFidoCredentialDisplayNameChangeConfig.class)
public final class ApplyFidoCredentialDisplayNameChangeModule extends PrivateModule {

	@Provides
	FidoRepositoryConfig provideRepositoryConfig(final ApplyFidoCredentialDisplayNameChangeConfig config) {
		return config.getFidoSettings().getRepository();
	}

	@Provides
	FidoRepositorySettings provideJooqConfig(final FidoRepositoryConfig settings) {
		// A new FidoRepositorySettings is built on each injection. The database type is read from
		// the same SQL data source that is passed in, the raw tenant id is wrapped with
		// TenantId.tenantId, and the query-logging and persist-transports flags are copied over.
		return new FidoRepositorySettings(new JooqConfig(
				settings.getSqlDataSource(),
				settings.getSqlDataSource().getDbType(),
				null,
				List.of(),
				settings.isLogQueries(),
				TenantId.tenantId(settings.getTenantId())),
				settings.isPersistTransports());
	}

	@Provides
	FidoExistingAttestationObjectFactory provideAttestationObjectFactory() {
		return FidoExistingAttestationObjectFactoryImpl.fidoExistingAttestationObjectFactory();
	}

	@Provides
	FidoAuthenticatorMetadataRegistry provideFidoAuthenticatorRegistry() {
		// The metadata registry is built with nothing set on its builder.
		return FidoAuthenticatorMetadataRegistryImpl.builder().build();
	}

	protected void configure() {
		bind(FidoUserCredentialFactory.class).to(FidoUserCredentialFactoryImpl.class);

		bind(FidoUserCredentialRepository.class).to(FidoUserCredentialRepositoryImpl.class);
		expose(FidoUserCredentialRepository.class);
	}
}
