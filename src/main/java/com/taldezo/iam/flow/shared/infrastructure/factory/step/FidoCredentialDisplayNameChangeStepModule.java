/*
 * Builds and exposes a FIDO user-credential repository configured from the FIDO settings of a
 * FidoCredentialDisplayNameChangeStepConfig. The step config yields a FidoRepositoryConfig, which
 * becomes FidoRepositorySettings holding the JooqConfig and the persist-transports flag. The
 * attestation object factory, an empty metadata registry and the credential factory are further
 * private bindings. Only FidoUserCredentialRepository leaves the module.
 */
package com.taldezo.iam.flow.shared.infrastructure.factory.step;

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
import com.taldezo.iam.flow.shared.application.configuration.step.FidoCredentialDisplayNameChangeStepConfig;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.List;

@ModuleForConfig(FidoCredentialDisplayNameChangeStepConfig.class)
public final class FidoCredentialDisplayNameChangeStepModule extends PrivateModule {

	@Provides
	FidoRepositoryConfig provideRepositoryConfig(FidoCredentialDisplayNameChangeStepConfig config) {
		return config.getFidoSettings().getRepository();
	}

	/**
	 * The registration module delegates to FidoJooqConfigFactory, but here the JooqConfig is built
	 * inline, with query logging and the tenant id taken from the repository config.
	 */
	@Provides
	FidoRepositorySettings provideJooqConfig(FidoRepositoryConfig settings) {
		// the DB type comes from the data source; the unset JooqConfig options are left empty
		return new FidoRepositorySettings(
				new JooqConfig(settings.getSqlDataSource(), settings.getSqlDataSource().getDbType(), null, List.of(), settings.isLogQueries(), TenantId.tenantId(settings.getTenantId())),
				settings.isPersistTransports());
	}

	@Provides
	FidoExistingAttestationObjectFactory provideAttestationObjectFactory() {
		return FidoExistingAttestationObjectFactoryImpl.fidoExistingAttestationObjectFactory();
	}

	@Provides
	FidoAuthenticatorMetadataRegistry provideFidoAuthenticatorRegistry() {
		// no AAGUID mappings are registered here, so authenticator models remain unknown
		return FidoAuthenticatorMetadataRegistryImpl.builder().build();
	}

	@Override
	protected void configure() {
		// Not exposed, so other modules cannot obtain this factory from here.
		bind(FidoUserCredentialFactory.class).to(FidoUserCredentialFactoryImpl.class);
		
		bind(FidoUserCredentialRepository.class).to(FidoUserCredentialRepositoryImpl.class);
		// The implementation is created inside this private module, so its dependencies resolve
		// against these bindings and the parent injector's.
		expose(FidoUserCredentialRepository.class);
	}
}
