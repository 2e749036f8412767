/*
 * Wires the Airlock 2FA services behind the authentication-data value map provider from a single
 * config. The settings, JOOQ config, Futurae server config, REST client and Futurae authentication
 * data are all derived from config.getAirlock2faSettings() and are available to the bound
 * implementations inside this private module. Only the settings and four service interfaces are
 * exposed. The JOOQ config, server config, REST client, authentication data, token id coder,
 * request factory and device management service stay visible only within the module.
 */
package com.taldezo.iam.flow.shared.infrastructure.factory.valueprovider;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.common.infrastructure.restclient.RestClient;
import com.taldezo.iam.database.infrastructure.JooqConfig;
import com.taldezo.iam.factor.application.configuration.airlock2fa.Airlock2FASettings;
import com.taldezo.iam.factor.application.configuration.airlock2fa.FuturaeServerConfig;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAAuthTokenIdCoder;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAAuthTokenIdCoderImpl;
import com.taldezo.iam.factor.domain.service.airlock2fa.Airlock2FAAuthApiDeviceManagementService;
import com.taldezo.iam.factor.domain.service.airlock2fa.Airlock2FACooldownInformationService;
import com.taldezo.iam.factor.domain.service.airlock2fa.Airlock2FACooldownInformationServiceImpl;
import com.taldezo.iam.factor.domain.service.airlock2fa.Airlock2FAUserInformationService;
import com.taldezo.iam.factor.domain.service.airlock2fa.repository.Airlock2FAUserRepository;
import com.taldezo.iam.factor.infrastructure.repository.airlock2fa.Airlock2FAUserRepositoryImpl;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.Airlock2FAAuthApiDeviceManagementServiceImpl;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.FuturaeAuthApiDeviceManagementRequestFactory;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.FuturaeAuthApiUserInformationServiceImpl;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.header.FuturaeAuthenticationData;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.header.FuturaeAuthenticationDataFactory;
import com.taldezo.iam.flow.shared.application.configuration.airlock2fa.Airlock2FAAuthenticationDataValueMapProviderConfig;
import com.taldezo.iam.flow.shared.domain.service.airlock2fa.Airlock2FAFlowSessionAttributesService;
import com.taldezo.iam.flow.shared.domain.service.airlock2fa.Airlock2FAFlowSessionAttributesServiceImpl;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

/**
 * Bindings for the Airlock 2FA authentication data value map provider.
 *
 */
@ModuleForConfig(Airlock2FAAuthenticationDataValueMapProviderConfig.class)
public class Airlock2FAAuthenticationValueMapProviderModule extends PrivateModule {

	@Exposed
	@Provides
	Airlock2FASettings provideAirlock2FASettings(Airlock2FAAuthenticationDataValueMapProviderConfig config) {
		// Exposed so code outside the module gets the same settings object the private bindings
		// are derived from.
		return config.getAirlock2faSettings();
	}

	@Provides
	JooqConfig provideJooqConfig(Airlock2FAAuthenticationDataValueMapProviderConfig config) {
		// Taken from the repository part of the settings. The binding is private, so sibling
		// private modules can each bind their own JooqConfig without a duplicate-binding error.
		return config.getAirlock2faSettings().getRepository().jooqConfig();
	}

	@Provides
	RestClient provideRestClient(FuturaeServerConfig serverConfig) {
		return serverConfig.getRestClient();
	}

	@Provides
	FuturaeServerConfig provideFuturaeServerConfig(Airlock2FAAuthenticationDataValueMapProviderConfig config) {
		return config.getAirlock2faSettings().getFuturaeServer();
	}

	@Provides
	FuturaeAuthenticationData provideFuturaeAuthenticationData(Airlock2FAAuthenticationDataValueMapProviderConfig config) {
		// Built by the factory from the same Futurae server section on every injection, since the
		// method has no scope.
		return FuturaeAuthenticationDataFactory.createFuturaeAuthenticationData( //
				config.getAirlock2faSettings().getFuturaeServer());
	}

	@Override
	protected void configure() {
		// Bound and then exposed, so the repository implementation is reachable outside this
		// module as well.
		bind(Airlock2FAUserRepository.class).to(Airlock2FAUserRepositoryImpl.class);
		expose(Airlock2FAUserRepository.class);
		// Kept private. Airlock2FADeviceUsedForLoginPredicateModule binds the same interface
		// privately too, and private bindings let both modules do so without a clash.
		bind(Airlock2FAAuthTokenIdCoder.class).to(Airlock2FAAuthTokenIdCoderImpl.class);
		bind(Airlock2FAFlowSessionAttributesService.class).to(Airlock2FAFlowSessionAttributesServiceImpl.class);
		expose(Airlock2FAFlowSessionAttributesService.class);
		// An untargeted binding that places the concrete request factory's binding inside this
		// private module instead of leaving it to a just-in-time binding.
		bind(FuturaeAuthApiDeviceManagementRequestFactory.class);
		// Device management is not exposed, so only other bindings in this module can inject it.
		bind(Airlock2FAAuthApiDeviceManagementService.class).to(Airlock2FAAuthApiDeviceManagementServiceImpl.class);
		bind(Airlock2FAUserInformationService.class).to(FuturaeAuthApiUserInformationServiceImpl.class);
		expose(Airlock2FAUserInformationService.class);
		bind(Airlock2FACooldownInformationService.class).to(Airlock2FACooldownInformationServiceImpl.class);
		expose(Airlock2FACooldownInformationService.class);
	}
}
