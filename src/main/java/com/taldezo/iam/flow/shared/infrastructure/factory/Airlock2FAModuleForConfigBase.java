/*
 * Guice private module that wires the Airlock 2FA factor. Every configuration value is derived
 * from one Airlock2FASettings, which this class never binds, so a subclass or the enclosing
 * injector must supply it. From those settings it builds the repository, the REST client and the
 * payload encryption. Of its bindings, only the repository, five service interfaces, the optional
 * payload encryption and the encryption settings are exposed. Everything else stays visible only
 * inside the module.
 */
package com.taldezo.iam.flow.shared.infrastructure.factory;

import com.taldezo.iam.base.api.infrastructure.injection.SkipAutoRegistration;
import com.taldezo.iam.common.infrastructure.restclient.RestClient;
import com.taldezo.iam.database.infrastructure.JooqConfig;
import com.taldezo.iam.factor.application.configuration.airlock2fa.Airlock2FARepositoryConfig;
import com.taldezo.iam.factor.application.configuration.airlock2fa.Airlock2FASettings;
import com.taldezo.iam.factor.application.configuration.airlock2fa.FuturaeServerConfig;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAAuthTokenIdCoder;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAAuthTokenIdCoderImpl;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAPayloadEncryptionSettings;
import com.taldezo.iam.factor.domain.service.airlock2fa.Airlock2FAAuthApiDeviceManagementService;
import com.taldezo.iam.factor.domain.service.airlock2fa.Airlock2FACooldownInformationService;
import com.taldezo.iam.factor.domain.service.airlock2fa.Airlock2FACooldownInformationServiceImpl;
import com.taldezo.iam.factor.domain.service.airlock2fa.Airlock2FAPreAuthenticationService;
import com.taldezo.iam.factor.domain.service.airlock2fa.Airlock2FAUserInformationService;
import com.taldezo.iam.factor.domain.service.airlock2fa.repository.Airlock2FAUserRepository;
import com.taldezo.iam.factor.infrastructure.repository.airlock2fa.Airlock2FAUserRepositoryImpl;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.Airlock2FAAuthApiDeviceManagementServiceImpl;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.Airlock2FAPreAuthenticationServiceImpl;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.FuturaeAuthApiDeviceManagementRequestFactory;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.FuturaeAuthApiPreAuthenticationRequestFactory;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.FuturaeAuthApiUserInformationRequestFactory;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.FuturaeAuthApiUserInformationServiceImpl;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.header.FuturaeAuthenticationData;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.header.FuturaeAuthenticationDataFactory;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer.ExtraInfoEncryption;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer.ExtraInfoEncryptionImpl;
import com.taldezo.iam.flow.shared.domain.service.airlock2fa.Airlock2FAFlowSessionAttributesService;
import com.taldezo.iam.flow.shared.domain.service.airlock2fa.Airlock2FAFlowSessionAttributesServiceImpl;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.Optional;

@SkipAutoRegistration
public abstract class Airlock2FAModuleForConfigBase extends PrivateModule {

	/**
	 * The JooqConfig comes from the repository section of the settings, through
	 * provideAirlock2FARepositoryConfig. It is not exposed, so it stays inside this module and
	 * cannot clash with a JooqConfig that another module exposes, such as
	 * DeviceUsageRepositoryModule.
	 */
	@Provides
	JooqConfig provideJooqConfig(final Airlock2FARepositoryConfig repositoryConfig) {
		return repositoryConfig.jooqConfig();
	}

	@Provides
	FuturaeServerConfig provideFuturaeServerConfig(final Airlock2FASettings airlock2FASettings) {
		return airlock2FASettings.getFuturaeServer();
	}

	/**
	 * The REST client is read from the Futurae server section, which provideFuturaeServerConfig
	 * takes from the same settings.
	 */
	@Provides
	RestClient provideRestClient(final FuturaeServerConfig serverConfig) {
		return serverConfig.getRestClient();
	}

	/**
	 * Reads getFuturaeServer() directly from the settings instead of injecting
	 * FuturaeServerConfig; both paths read the same settings value. The method is unscoped, so
	 * Guice builds new authentication data on every injection.
	 */
	@Provides
	FuturaeAuthenticationData provideFuturaeAuthenticationData(final Airlock2FASettings config) {
		return FuturaeAuthenticationDataFactory.createFuturaeAuthenticationData(config.getFuturaeServer());
	}

	@Provides
	Airlock2FARepositoryConfig provideAirlock2FARepositoryConfig(final Airlock2FASettings airlock2FASettings) {
		return airlock2FASettings.getRepository();
	}

	/**
	 * The Optional is empty when no payload encryption key is configured. Consumers must handle
	 * that case, because there is no plain ExtraInfoEncryption binding to fall back on.
	 */
	@Provides
	@Exposed
	Optional<ExtraInfoEncryption> provideExtraInfoEncryption(final Airlock2FASettings config) {
		return config.getPayloadEncryptionKey()
				.map(ExtraInfoEncryptionImpl::new);
	}

	@Provides
	@Exposed
	Airlock2FAPayloadEncryptionSettings providePayloadEncryptionSettings(final Airlock2FASettings config) {
		return config.getPayloadEncryptionSettings();
	}

	/**
	 * Each interface is bound to its implementation here, and expose() is called only for the ones
	 * other modules need. A binding that is not exposed can be injected only inside this module.
	 */
	protected void configure() {
		bind(Airlock2FAUserRepository.class).to(Airlock2FAUserRepositoryImpl.class);
		expose(Airlock2FAUserRepository.class);

		// The concrete request factories are bound explicitly, so they are created in this
		// module's private environment. There, private bindings such as RestClient and
		// FuturaeAuthenticationData can be resolved.
		bind(FuturaeAuthApiUserInformationRequestFactory.class);
		bind(FuturaeAuthApiDeviceManagementRequestFactory.class);
		bind(FuturaeAuthApiPreAuthenticationRequestFactory.class);

		bind(Airlock2FAPreAuthenticationService.class).to(Airlock2FAPreAuthenticationServiceImpl.class);
		expose(Airlock2FAPreAuthenticationService.class);

		bind(Airlock2FAAuthApiDeviceManagementService.class).to(Airlock2FAAuthApiDeviceManagementServiceImpl.class);
		expose(Airlock2FAAuthApiDeviceManagementService.class);

		bind(Airlock2FAUserInformationService.class).to(FuturaeAuthApiUserInformationServiceImpl.class);
		expose(Airlock2FAUserInformationService.class);

		// The token id coder is bound but never exposed, so only classes created inside this
		// module can receive it.
		bind(Airlock2FAAuthTokenIdCoder.class).to(Airlock2FAAuthTokenIdCoderImpl.class);

		bind(Airlock2FAFlowSessionAttributesService.class).to(Airlock2FAFlowSessionAttributesServiceImpl.class);
		expose(Airlock2FAFlowSessionAttributesService.class);

		bind(Airlock2FACooldownInformationService.class).to(Airlock2FACooldownInformationServiceImpl.class);
		expose(Airlock2FACooldownInformationService.class);
	}
}
