/*
 * A Guice private module, tied to the consent-storage configuration, binds the consent repository
 * interface to OAuth2ConsentRepositoryImpl and exposes only that interface. The JooqConfig and
 * UserIdentity providers stay private to this module. They serve as the implementation's injected
 * inputs without being visible elsewhere in the injector.
 */
package com.taldezo.iam.oauth2.infrastructure.factory.flow;

import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.common.domain.model.user.PrincipalInfo;
import com.taldezo.iam.database.infrastructure.JooqConfig;
import com.taldezo.iam.oauth2.application.configuration.consentstorage.OAuth2ConsentStorageConfig;
import com.taldezo.iam.oauth2.domain.model.consent.OAuth2ConsentRepository;
import com.taldezo.iam.oauth2.infrastructure.repository.OAuth2ConsentRepositoryImpl;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

@ModuleForConfig(OAuth2ConsentStorageConfig.class)
public class OAuth2ConsentStorageServiceModule extends PrivateModule {
	
	@Provides
	JooqConfig provideJooqConfig(OAuth2ConsentStorageConfig consentStorageConfig) {
		// The database settings come from the repository section of the consent-storage config.
		return consentStorageConfig.getRepository().jooqConfig();
	}
	
	@Provides
	UserIdentity provideUserIdentity(PrincipalInfo principalInfo) {
		// Building the identity fails with a ViolationException when the principal has no known
		// identity, so the consent repository can only be obtained for an identified user.
		return ViolationException.checkPresent(principalInfo.getKnownIdentity(), "User identity is required");
	}
	
	@Override
	protected void configure() {
		bind(OAuth2ConsentRepository.class).to(OAuth2ConsentRepositoryImpl.class);
		expose(OAuth2ConsentRepository.class);
	}
	
}
