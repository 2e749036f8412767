/*
 * Wires the services for the two-factor token controller into a private Guice module.
 * Configuration flows down from the token controller config, which is looked up by id in the
 * TokenControllers registry. That config yields the 2FA settings, which yield the repository
 * config (and from it the JooqConfig) and the server config (and from it the RestClient and
 * authentication data) for the bound repositories and REST services. Letter printing, shipment
 * letters and letter ordering are offered as Optional bindings that are empty when their config
 * section is missing, so consumers have to check presence. Only six bindings leave the module: the
 * named authentication method and the five types passed to expose in configure.
 */
package com.taldezo.iam.admin.infrastructure.factory.prot;

import com.taldezo.iam.admin.api.domain.model.administrator.CurrentAdministrator;
import com.taldezo.iam.admin.api.domain.service.user.ManagedUserRepository;
import com.taldezo.iam.admin.application.configuration.airlock2fa.Airlock2FACreateActivationLettersConfig;
import com.taldezo.iam.admin.application.configuration.airlock2fa.Airlock2FAOrderActivationLettersConfig;
import com.taldezo.iam.admin.application.configuration.airlock2fa.Airlock2FAShipmentLettersConfig;
import com.taldezo.iam.admin.application.configuration.airlock2fa.Airlock2FATokenControllerConfig;
import com.taldezo.iam.admin.application.service.token.airlock2fa.Airlock2FAAccessController;
import com.taldezo.iam.admin.application.service.token.airlock2fa.Airlock2FAAdminService;
import com.taldezo.iam.admin.application.service.token.airlock2fa.Airlock2FAHardwareTokenService;
import com.taldezo.iam.admin.application.service.token.airlock2fa.Airlock2FAHardwareTokenSettings;
import com.taldezo.iam.admin.domain.model.administrator.permissions.AdminappAction;
import com.taldezo.iam.admin.domain.model.authmethod.AuthenticationMethod;
import com.taldezo.iam.admin.domain.model.token.TokenController;
import com.taldezo.iam.admin.domain.model.token.airlock2fa.Airlock2FAAuthenticationMethod;
import com.taldezo.iam.admin.domain.service.access.AdminappAccessController;
import com.taldezo.iam.admin.domain.service.token.airlock2fa.Airlock2FAAdminApiDeviceService;
import com.taldezo.iam.admin.domain.service.token.airlock2fa.Airlock2FAAdminApiHardwareTokenService;
import com.taldezo.iam.admin.domain.service.token.airlock2fa.Airlock2FAShipmentLetterPrintingService;
import com.taldezo.iam.admin.domain.service.token.airlock2fa.Airlock2FAUserAccountRepository;
import com.taldezo.iam.admin.infrastructure.service.token.airlock2fa.Airlock2FAActivationLetterViewerFactory;
import com.taldezo.iam.admin.infrastructure.service.token.airlock2fa.Airlock2FAShipmentLetterPrintingServiceImpl;
import com.taldezo.iam.admin.infrastructure.service.token.airlock2fa.Airlock2FAUserAccountRepositoryImpl;
import com.taldezo.iam.admin.infrastructure.service.token.airlock2fa.FuturaeAdminApiDeviceServiceImpl;
import com.taldezo.iam.admin.infrastructure.service.token.airlock2fa.FuturaeAdminApiHardwareTokenServiceImpl;
import com.taldezo.iam.base.api.domain.model.exception.ServiceConfigurationException;
import com.taldezo.iam.common.domain.model.jwt.JwtSecret;
import com.taldezo.iam.common.domain.service.jwt.JwtHmacAndAesGcmEncryptionImpl;
import com.taldezo.iam.common.infrastructure.restclient.RestClient;
import com.taldezo.iam.core.domain.service.jwt.JwtHmacAndAesGcmEncryption;
import com.taldezo.iam.database.infrastructure.JooqConfig;
import com.taldezo.iam.factor.application.configuration.airlock2fa.Airlock2FARepositoryConfig;
import com.taldezo.iam.factor.application.configuration.airlock2fa.Airlock2FASettings;
import com.taldezo.iam.factor.application.configuration.airlock2fa.FuturaeServerConfig;
import com.taldezo.iam.factor.domain.model.airlock2fa.activation.Airlock2FAActivationSettings;
import com.taldezo.iam.factor.domain.service.airlock2fa.Airlock2FAActivationLetterOrderServiceImpl;
import com.taldezo.iam.factor.domain.service.airlock2fa.Airlock2FAActivationLetterPrintingService;
import com.taldezo.iam.factor.domain.service.airlock2fa.Airlock2FAActivationLetterService;
import com.taldezo.iam.factor.domain.service.airlock2fa.Airlock2FAAdminApiUserAccountService;
import com.taldezo.iam.factor.domain.service.airlock2fa.Airlock2FAAdminApiUserDeleteService;
import com.taldezo.iam.factor.domain.service.airlock2fa.Airlock2FAAdminApiUserService;
import com.taldezo.iam.factor.domain.service.airlock2fa.QrCodeImageReader;
import com.taldezo.iam.factor.domain.service.airlock2fa.activation.Airlock2FAActivationCodeMapper;
import com.taldezo.iam.factor.domain.service.airlock2fa.activation.Airlock2FAActivationLetterOrderService;
import com.taldezo.iam.factor.domain.service.airlock2fa.activation.Airlock2FAActivationLetterRepository;
import com.taldezo.iam.factor.domain.service.airlock2fa.activation.Airlock2FAFindActivationLetterOrderService;
import com.taldezo.iam.factor.domain.service.airlock2fa.displayname.Airlock2FAAccountDisplayNameProvider;
import com.taldezo.iam.factor.domain.service.airlock2fa.enrollment.Airlock2FAAdminApiEnrollmentService;
import com.taldezo.iam.factor.domain.service.airlock2fa.repository.Airlock2FAActivationLetterOrderRepository;
import com.taldezo.iam.factor.domain.service.airlock2fa.repository.Airlock2FAUserRepository;
import com.taldezo.iam.factor.infrastructure.repository.airlock2fa.Airlock2FAActivationCodeMapperImpl;
import com.taldezo.iam.factor.infrastructure.repository.airlock2fa.Airlock2FAActivationLetterOrderRepositoryImpl;
import com.taldezo.iam.factor.infrastructure.repository.airlock2fa.Airlock2FAActivationLetterRepositoryImpl;
import com.taldezo.iam.factor.infrastructure.repository.airlock2fa.Airlock2FAUserRepositoryImpl;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.FuturaeAdminApiApiUserAccountServiceImpl;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.FuturaeAdminApiEnrollmentRequestFactory;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.FuturaeAdminApiEnrollmentServiceImpl;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.FuturaeAdminApiRequestFactory;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.FuturaeAdminApiRequestFactoryImpl;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.FuturaeAdminApiUserDeleteServiceImpl;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.FuturaeRequestFactory;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.QrCodeImageReaderImpl;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.header.FuturaeAuthenticationData;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.header.FuturaeAuthenticationDataFactory;
import com.taldezo.iam.factor.infrastructure.service.airlock2fa.Airlock2FAActivationLetterPrintingServiceImpl;
import com.taldezo.iam.factor.infrastructure.service.airlock2fa.Airlock2FAActivationLetterServiceImpl;
import com.taldezo.iam.factor.infrastructure.service.airlock2fa.FuturaeAdminApiUserServiceImpl;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import jakarta.inject.Named;
import jakarta.inject.Provider;

import java.io.File;
import java.time.Duration;
import java.util.Optional;

/**
 * As a PrivateModule, the JooqConfig, RestClient and other bindings made here are visible only
 * inside it, so they do not reach the parent injector and other private modules can bind the same
 * types to their own settings.
 */
public final class Airlock2FAModule extends PrivateModule {

    /**
     * Unscoped, like most providers here: each injection re-reads the settings from the controller
     * config, and that config provider repeats the registry lookup.
     */
    @Provides
    Airlock2FASettings provideAirlock2FASettings(Airlock2FATokenControllerConfig config) {
        return config.getAirlock2faSettings();
    }

    @Provides
    Airlock2FARepositoryConfig provideAirlock2FARepositoryConfig(Airlock2FASettings settings) {
        return settings.getRepository();
    }

    @Provides
    FuturaeServerConfig provideFuturaeServerSettings(Airlock2FASettings settings) {
        return settings.getFuturaeServer();
    }

    /**
     * Injects whatever logic() returns from the display-name section of the settings, so the
     * provider implementation is chosen by configuration rather than bound in configure.
     */
    @Provides
    Airlock2FAAccountDisplayNameProvider provideUserEnrollmentDisplayNameProvider(Airlock2FASettings settings) {
        return settings.getAccountDisplayNameProvider().logic();
    }

    /**
     * Private to this module, so the 2FA repositories bound below get the database settings of the
     * 2FA repository config, while the API key module builds its own JooqConfig.
     */
    @Provides
    JooqConfig provideJooqConfig(Airlock2FARepositoryConfig settings) {
        return settings.jooqConfig();
    }

    /**
     * Any RestClient injected inside this module is the one carried by the server config.
     */
    @Provides
    RestClient provideRestClient(FuturaeServerConfig serverConfig) {
        return serverConfig.getRestClient();
    }

    /**
     * Exposed under the named qualifier and request scoped, so each request gets one
     * authentication method built with that request's current administrator. Auto-ordering
     * defaults to false when the order-letters section is absent: no section gives false, and a
     * section whose isAutoOrder is true gives true. The Optional order service is passed as is and
     * is empty in the same no-section case.
     */
    @Provides
    @Exposed
    @RequestScoped
    @Named("AIRLOCK_2FA")
    AuthenticationMethod provideAuthenticationMethod(Airlock2FATokenControllerConfig config,
        Airlock2FAAdminApiUserAccountService userCreateService,
        Optional<Airlock2FAActivationLetterOrderService> letterOrderService, CurrentAdministrator currentAdministrator,
        Airlock2FAAccountDisplayNameProvider displayNameProvider, ManagedUserRepository userRepository) {
        return Airlock2FAAuthenticationMethod.builder().configuredId(config.getConfiguredId())
                                             .userCreateService(userCreateService).letterOrderService(letterOrderService)
                                             .autoOrder(config.getOrderActivationLetters()
                                                              .map(Airlock2FAOrderActivationLettersConfig::isAutoOrder)
                                                              .orElse(false)).administrator(currentAdministrator)
                                             .displayNameProvider(displayNameProvider).userRepository(userRepository)
                                             .build();
    }

    /**
     * Looks up the controller config with the same id string as the named qualifier above. The
     * registry is injected as a Provider, so it is resolved only when this method runs, and
     * because the result is unscoped the lookup repeats for every injection. checkPresent is given
     * a message naming the configuration that is missing when the lookup comes back empty.
     */
    @Provides
    Airlock2FATokenControllerConfig provideAirlock2FATokenControllerConfig(
                                                                           Provider<TokenController.TokenControllers> tokenControllers) {
        Optional<Airlock2FATokenControllerConfig> tokenController = tokenControllers.get()
                                                                                    .ofId("AIRLOCK_2FA");
        return ServiceConfigurationException.checkPresent(tokenController,
            "Airlock 2FA token controller must be configured.");
    }

    /**
     * Empty when no shipment-letter section is configured; the shipment printing provider maps
     * over this value.
     */
    @Provides
    Optional<Airlock2FAShipmentLettersConfig> provideAirlock2FAShipmentLettersConfig(
                                                                                     Airlock2FATokenControllerConfig config) {
        return config.getCreateShipmentLetters();
    }

    /**
     * The authentication data is built from the server config by the factory each time it is
     * injected.
     */
    @Provides
    FuturaeAuthenticationData provideFuturaeAuthenticationData(FuturaeServerConfig serverConfig) {
        return FuturaeAuthenticationDataFactory.createFuturaeAdminAuthenticationData(serverConfig);
    }

    /**
     * Only the flag for sharing hardware tokens among users is carried into the hardware token
     * settings.
     */
    @Provides
    Airlock2FAHardwareTokenSettings provideAirlock2FAHardwareTokenSettings(Airlock2FATokenControllerConfig config) {
        return new Airlock2FAHardwareTokenSettings(config.isShareHardwareTokensAmongUsers());
    }

    /**
     * Present only when the create-letters section exists and also has letter printing options;
     * flatMap folds both missing cases into one empty Optional. The service receives a lookup
     * function that loads the managed user for an id and returns its context data as a key-value
     * map, so the data is read when the function is called, not captured here. The optional
     * working directory stays Optional after conversion to a Path.
     */
    @Provides
    Optional<Airlock2FAActivationLetterPrintingService> provideAirlock2FAActivationLetterPrintingService(
                                                                                                         Optional<Airlock2FACreateActivationLettersConfig> config,
                                                                                                         QrCodeImageReader qrCodeImageReader,
                                                                                                         ManagedUserRepository userRepository) {
        return config.flatMap(Airlock2FACreateActivationLettersConfig::getLetterPrintingOptions)
                     .map(c -> new Airlock2FAActivationLetterPrintingServiceImpl(
                         userId -> userRepository.getById(userId).getContextData().asKeyValueMap(), qrCodeImageReader,
                         c.getRenderer(), c.getOutputDirectory().toPath(), c.getWorkingDirectory().map(File::toPath),
                         c.getLanguageContextDataName()));
    }

    /**
     * The Optional create-letters section is passed through unchanged; the activation settings,
     * printing and letter service providers branch on it.
     */
    @Provides
    Optional<Airlock2FACreateActivationLettersConfig> provideAirlock2FACreateActivationLettersConfig(
                                                                                                     Airlock2FATokenControllerConfig tokenController) {
        return tokenController.getCreateActivationLetters();
    }

    /**
     * Throws a ServiceConfigurationException when letter creation is not configured. This happens
     * at provision time, so any class that injects the activation settings fails to be created in
     * that case. The enrollment timeout comes from the letters config and the two session binding
     * flags from the 2FA settings, while the short activation code option is always disabled.
     */
    @Provides
    Airlock2FAActivationSettings provideAirlock2FAActivationSettings(
                                                                     Optional<Airlock2FACreateActivationLettersConfig> config,
                                                                     Airlock2FASettings airlock2FASettings) {
        Duration validity = config.map(Airlock2FACreateActivationLettersConfig::getEnrollmentValidity)
                                  .orElseThrow(() -> new ServiceConfigurationException(
                                      "Airlock 2FA letter creation is not configured"));
        return Airlock2FAActivationSettings.builder().enrollmentTimeout(validity)
                        .recoveryFlowBindingEnabled(airlock2FASettings.isTrustedSessionBindingForRecovery())
                        .activationFlowBindingEnabled(
                            airlock2FASettings.getTrustedSessionBindingForActivation().isEnabledForLetters())
                        .provideActivationCodeShortEnabled(false).build();
    }

    /**
     * The letter service is pulled through a Provider so the implementation is constructed only
     * when the create-letters section is present; with no section the result is empty and no
     * instance is made.
     */
    @Provides
    Optional<Airlock2FAActivationLetterService> provideActivationLetterCreationService(
                                                                                       Optional<Airlock2FACreateActivationLettersConfig> config,
                                                                                       Provider<Airlock2FAActivationLetterService> serviceProvider) {
        return config.map(c -> serviceProvider.get());
    }

    /**
     * Builds the shipment printing service from the section's renderer, output directory, optional
     * working directory and language context data name; the result is empty when the section is
     * missing.
     */
    @Provides
    Optional<Airlock2FAShipmentLetterPrintingService> provideAirlock2FAShipmentLetterPrintingService(
                                                                                                     ManagedUserRepository userRepository,
                                                                                                     Optional<Airlock2FAShipmentLettersConfig> shipmentLetterConfig) {
        return shipmentLetterConfig.map(c -> new Airlock2FAShipmentLetterPrintingServiceImpl(userRepository,
            c.getRenderer(), c.getOutputDirectory().toPath(), c.getWorkingDirectory().map(File::toPath),
            c.getLanguageContextDataName()));
    }

    /**
     * Request-scoped encryption keyed by the JWT keys of the repository's storage encryption
     * config. The name keeps it apart from other JwtHmacAndAesGcmEncryption bindings such as the
     * API key one. It walks the config chain from the controller config directly instead of
     * injecting the repository config, and reaches the same object.
     */
    @Provides
    @Named("AIRLOCK_2FA_ACTIVATION_CODE_ENCRYPTION")
    @RequestScoped
    JwtHmacAndAesGcmEncryption provideJwtHmacAndAesGcmEncryption(Airlock2FATokenControllerConfig config) {
        JwtSecret jwtSecret = config.getAirlock2faSettings().getRepository().getStorageEncryptionConfig()
                                    .getJwtSecret();
        return new JwtHmacAndAesGcmEncryptionImpl(jwtSecret.getJwtKeys());
    }

    /**
     * Guice constructs the order service for the parameter in every case. It is wrapped only when
     * an order-letters section exists; otherwise the Optional is empty and the instance is
     * dropped.
     */
    @Provides
    Optional<Airlock2FAActivationLetterOrderService> provideActivationLetterOrderService(
                                                                                         Airlock2FATokenControllerConfig config,
                                                                                         Airlock2FAActivationLetterOrderService service) {
        return config.getOrderActivationLetters().map(c -> service);
    }

    /**
     * Same pattern as the order service: present only when the order-letters section exists.
     */
    @Provides
    Optional<Airlock2FAFindActivationLetterOrderService> provideFindActivationLetterOrderService(
                                                                                                 Airlock2FATokenControllerConfig config,
                                                                                                 Airlock2FAFindActivationLetterOrderService service) {
        return config.getOrderActivationLetters().map(c -> service);
    }

    /**
     * Implements the access controller as a lambda, so the permission is checked each time it is
     * called against what the injected admin access controller reports at that moment.
     */
    @Provides
    Airlock2FAAccessController provideAirlock2FAAccessController(AdminappAccessController accessController) {
        return () -> accessController.isActionAllowed(AdminappAction.VIEW_AIRLOCK_2FA_ACTIVATION_SECRET);
    }

    @Override
    protected void configure() {
        // Bound without a scope, so the Provider behind the Optional letter service yields a new
        // instance per get call.
        bind(Airlock2FAActivationLetterService.class).to(Airlock2FAActivationLetterServiceImpl.class);
        bind(QrCodeImageReader.class).to(QrCodeImageReaderImpl.class);
        // Request scoped so one request shares one user repository; expose makes it injectable
        // outside the module.
        bind(Airlock2FAUserRepository.class).to(Airlock2FAUserRepositoryImpl.class).in(RequestScoped.class);
        expose(Airlock2FAUserRepository.class);
        // An untargeted binding like this binds the concrete class to itself, so it is built
        // through its own injectable constructor.
        bind(FuturaeRequestFactory.class);
        bind(FuturaeAdminApiRequestFactory.class).to(FuturaeAdminApiRequestFactoryImpl.class);
        bind(Airlock2FAActivationLetterRepository.class).to(Airlock2FAActivationLetterRepositoryImpl.class);
        bind(Airlock2FAActivationLetterOrderRepository.class).to(Airlock2FAActivationLetterOrderRepositoryImpl.class);
        bind(Airlock2FAAdminApiUserAccountService.class).to(FuturaeAdminApiApiUserAccountServiceImpl.class);
        bind(Airlock2FAUserAccountRepository.class).to(Airlock2FAUserAccountRepositoryImpl.class);
        bind(Airlock2FAActivationCodeMapper.class).to(Airlock2FAActivationCodeMapperImpl.class);
        bind(Airlock2FAAdminApiDeviceService.class).to(FuturaeAdminApiDeviceServiceImpl.class);
        bind(FuturaeAdminApiEnrollmentRequestFactory.class);
        bind(Airlock2FAAdminApiEnrollmentService.class).to(FuturaeAdminApiEnrollmentServiceImpl.class);
        // Bound to itself and exposed, so outside code receives an instance assembled from this
        // module's private bindings.
        bind(Airlock2FAHardwareTokenService.class);
        expose(Airlock2FAHardwareTokenService.class);
        bind(Airlock2FAActivationLetterViewerFactory.class);
        expose(Airlock2FAActivationLetterViewerFactory.class);
        // One hardware token API service per request, exposed for use outside the module.
        bind(Airlock2FAAdminApiHardwareTokenService.class).to(FuturaeAdminApiHardwareTokenServiceImpl.class)
                                                          .in(RequestScoped.class);
        expose(Airlock2FAAdminApiHardwareTokenService.class);
        bind(Airlock2FAAdminApiUserDeleteService.class).to(FuturaeAdminApiUserDeleteServiceImpl.class);
        bind(Airlock2FAAdminApiUserService.class).to(FuturaeAdminApiUserServiceImpl.class);
        // Both order service interfaces map to the same implementation class. With no scope, each
        // injection creates a separate instance, so this binding shares no state between them.
        bind(Airlock2FAFindActivationLetterOrderService.class).to(Airlock2FAActivationLetterOrderServiceImpl.class);
        bind(Airlock2FAActivationLetterOrderService.class).to(Airlock2FAActivationLetterOrderServiceImpl.class);
        // Untargeted and request scoped: one admin service per request, created from the private
        // bindings and exposed.
        bind(Airlock2FAAdminService.class).in(RequestScoped.class);
        expose(Airlock2FAAdminService.class);
    }
}
