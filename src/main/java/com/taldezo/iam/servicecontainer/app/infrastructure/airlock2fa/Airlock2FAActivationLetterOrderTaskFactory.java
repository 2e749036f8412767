/*
 * Assembles the activation-letter order task from one task config. The public entry point builds
 * an order service and a task service, and each private helper constructs one dependency from the
 * config, calling other helpers in turn. Repositories, the admin API services, the letter service
 * and the printing service are all wired from the same settings. No helper caches what it creates,
 * so calling the entry point again builds new service and repository objects.
 */
package com.taldezo.iam.servicecontainer.app.infrastructure.airlock2fa;

import com.taldezo.iam.base.misc.time.RealTimeProvider;
import com.taldezo.iam.base.misc.time.TimeProvider;
import com.taldezo.iam.common.domain.model.jwt.JwtSecret;
import com.taldezo.iam.common.domain.service.jwt.JwtHmacAndAesGcmEncryptionImpl;
import com.taldezo.iam.common.infrastructure.logger.RestHelpdeskLogger;
import com.taldezo.iam.core.domain.service.jwt.JwtHmacAndAesGcmEncryption;
import com.taldezo.iam.core.infrastructure.IamSigningLogger;
import com.taldezo.iam.database.infrastructure.JooqConfig;
import com.taldezo.iam.factor.domain.model.airlock2fa.activation.Airlock2FAActivationSettings;
import com.taldezo.iam.factor.domain.service.airlock2fa.Airlock2FAActivationLetterOrderServiceImpl;
import com.taldezo.iam.factor.domain.service.airlock2fa.Airlock2FAActivationLetterPrintingService;
import com.taldezo.iam.factor.domain.service.airlock2fa.Airlock2FAActivationLetterService;
import com.taldezo.iam.factor.domain.service.airlock2fa.Airlock2FAAdminApiUserService;
import com.taldezo.iam.factor.domain.service.airlock2fa.QrCodeImageReader;
import com.taldezo.iam.factor.domain.service.airlock2fa.activation.Airlock2FAActivationCodeMapper;
import com.taldezo.iam.factor.domain.service.airlock2fa.activation.Airlock2FAActivationLetterOrderService;
import com.taldezo.iam.factor.domain.service.airlock2fa.activation.Airlock2FAActivationLetterRepository;
import com.taldezo.iam.factor.domain.service.airlock2fa.enrollment.Airlock2FAAdminApiEnrollmentService;
import com.taldezo.iam.factor.domain.service.airlock2fa.repository.Airlock2FAActivationLetterOrderRepository;
import com.taldezo.iam.factor.domain.service.airlock2fa.repository.Airlock2FAUserRepository;
import com.taldezo.iam.factor.infrastructure.repository.airlock2fa.Airlock2FAActivationCodeMapperImpl;
import com.taldezo.iam.factor.infrastructure.repository.airlock2fa.Airlock2FAActivationLetterOrderRepositoryImpl;
import com.taldezo.iam.factor.infrastructure.repository.airlock2fa.Airlock2FAActivationLetterRepositoryImpl;
import com.taldezo.iam.factor.infrastructure.repository.airlock2fa.Airlock2FAUserRepositoryImpl;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.FuturaeAdminApiEnrollmentRequestFactory;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.FuturaeAdminApiEnrollmentServiceImpl;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.FuturaeAdminApiRequestFactoryImpl;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.FuturaeRequestFactory;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.QrCodeImageReaderImpl;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.header.FuturaeAuthenticationDataFactory;
import com.taldezo.iam.factor.infrastructure.service.airlock2fa.Airlock2FAActivationLetterPrintingServiceImpl;
import com.taldezo.iam.factor.infrastructure.service.airlock2fa.Airlock2FAActivationLetterServiceImpl;
import com.taldezo.iam.factor.infrastructure.service.airlock2fa.FuturaeAdminApiUserServiceImpl;
import com.taldezo.iam.log.processor.NopLogMessageProcessor;
import com.taldezo.iam.servicecontainer.app.application.configuration.task.airlock2fa.Airlock2FAActivationLetterOrderTaskConfig;
import com.taldezo.iam.servicecontainer.app.domain.model.task.airlock2fa.Airlock2FAActivationLetterOrderTask;
import com.taldezo.iam.servicecontainer.app.domain.service.airlock2fa.Airlock2FAActivationLetterOrderTaskService;

import jakarta.inject.Provider;

import java.io.File;
import java.util.Optional;

public final class Airlock2FAActivationLetterOrderTaskFactory {

    /**
     * Throwing here also stops instantiation through reflection; every member is static.
     */
    private Airlock2FAActivationLetterOrderTaskFactory() {
        // static factory class, do not instantiate
        throw new AssertionError();
    }

    /**
     * The order service and task service are built independently, so they share no repository or
     * logger instance even though both read the same config.
     */
    public static Airlock2FAActivationLetterOrderTask airlock2FAActivationLetterOrderTask(Airlock2FAActivationLetterOrderTaskConfig config) {
        return new Airlock2FAActivationLetterOrderTask(
                orderService(config),
                taskService(config)
        );
    }

    /**
     * The time provider is passed as a method reference to timeProvider, so each invocation by the
     * order service yields a new RealTimeProvider rather than one shared instance.
     */
    private static Airlock2FAActivationLetterOrderService orderService(Airlock2FAActivationLetterOrderTaskConfig config) {
        return new Airlock2FAActivationLetterOrderServiceImpl(
                orderRepository(config),
                Airlock2FAActivationLetterOrderTaskFactory::timeProvider
        );
    }

    /**
     * Nothing is constructed here: each get() on the returned Provider creates a new repository
     * from the jOOQ config read at that moment.
     */
    private static Provider<Airlock2FAActivationLetterOrderRepository> orderRepository(Airlock2FAActivationLetterOrderTaskConfig config) {
        return () -> new Airlock2FAActivationLetterOrderRepositoryImpl(jooqConfig(config));
    }

    /**
     * Every database-backed repository in this factory takes its jOOQ configuration from the
     * repository section of the settings, so all of them use the same database settings.
     */
    private static JooqConfig jooqConfig(Airlock2FAActivationLetterOrderTaskConfig config) {
        return config.getAirlock2faSettings().getRepository().jooqConfig();
    }

    private static TimeProvider timeProvider() {
        return new RealTimeProvider();
    }

    /**
     * Receives its own IamSigningLogger, separate from the one handed to the activation letter
     * service, and a user repository built eagerly rather than through a Provider.
     */
    private static Airlock2FAActivationLetterOrderTaskService taskService(Airlock2FAActivationLetterOrderTaskConfig config) {
        return new Airlock2FAActivationLetterOrderTaskService(
                userRepository(config),
                userService(config),
                activationLetterService(config),
                activationLetterPrintingService(config),
                new IamSigningLogger()
        );
    }

    /**
     * Both session-binding flags come from the settings, the activation one using the
     * letter-specific switch; short activation codes are always disabled here, and the enrollment
     * timeout is the config's enrollment validity.
     */
    private static Airlock2FAActivationSettings activationSettings(Airlock2FAActivationLetterOrderTaskConfig config) {
        return Airlock2FAActivationSettings.builder()
                .enrollmentTimeout(config.getEnrollmentValidity())
                .recoveryFlowBindingEnabled(config.getAirlock2faSettings().isTrustedSessionBindingForRecovery())
                .activationFlowBindingEnabled(config.getAirlock2faSettings().getTrustedSessionBindingForActivation().isEnabledForLetters())
                .provideActivationCodeShortEnabled(false)
                .build();
    }

    /**
     * This and enrollmentService are wired the same way with different request factories; each
     * builds its own admin authentication data and time provider, while both take their REST
     * client from the same server settings.
     */
    private static Airlock2FAAdminApiUserService userService(Airlock2FAActivationLetterOrderTaskConfig config) {
        return new FuturaeAdminApiUserServiceImpl(
                config.getAirlock2faSettings().getFuturaeServer().getRestClient(),
                new FuturaeAdminApiRequestFactoryImpl(
                        new FuturaeRequestFactory(
                                FuturaeAuthenticationDataFactory.createFuturaeAdminAuthenticationData(
                                        config.getAirlock2faSettings().getFuturaeServer()
                                ),
                                timeProvider()
                        )
                )
        );
    }

    /**
     * Called only by activationLetterService, so enrollment requests made while creating letters
     * go through this client.
     */
    private static Airlock2FAAdminApiEnrollmentService enrollmentService(Airlock2FAActivationLetterOrderTaskConfig config) {
        return new FuturaeAdminApiEnrollmentServiceImpl(
                config.getAirlock2faSettings().getFuturaeServer().getRestClient(),
                new FuturaeAdminApiEnrollmentRequestFactory(
                        new FuturaeRequestFactory(
                                FuturaeAuthenticationDataFactory.createFuturaeAdminAuthenticationData(
                                        config.getAirlock2faSettings().getFuturaeServer()
                                ),
                                timeProvider()
                        )
                )
        );
    }

    /**
     * Built directly from the jOOQ config, unlike the order repository, so it exists as soon as
     * the task service is created.
     */
    private static Airlock2FAUserRepository userRepository(Airlock2FAActivationLetterOrderTaskConfig config) {
        return new Airlock2FAUserRepositoryImpl(jooqConfig(config));
    }

    /**
     * The helpdesk logger reports under the fixed source name "Service Container" with a
     * constructor reference to NopLogMessageProcessor, and the letter service uses the settings
     * built by activationSettings.
     */
    private static Airlock2FAActivationLetterService activationLetterService(Airlock2FAActivationLetterOrderTaskConfig config) {
        return new Airlock2FAActivationLetterServiceImpl(
                activationLetterRepository(config),
                enrollmentService(config),
                new IamSigningLogger(),
                new RestHelpdeskLogger(() -> "Service Container", NopLogMessageProcessor::new),
                activationSettings(config)
        );
    }

    /**
     * The letter repository gets both the database config and a code mapper whose encryption keys
     * come from the storage encryption settings.
     */
    private static Airlock2FAActivationLetterRepository activationLetterRepository(Airlock2FAActivationLetterOrderTaskConfig config) {
        return new Airlock2FAActivationLetterRepositoryImpl(
                jooqConfig(config),
                activationCodeMapper(config)
        );
    }

    private static Airlock2FAActivationCodeMapper activationCodeMapper(Airlock2FAActivationLetterOrderTaskConfig config) {
        return new Airlock2FAActivationCodeMapperImpl(
                hmacAndAesGcmEncryption(config)
        );
    }

    /**
     * The encryption is built from the keys returned by getJwtKeys on the JWT secret under the
     * repository's storage encryption settings.
     */
    private static JwtHmacAndAesGcmEncryption hmacAndAesGcmEncryption(Airlock2FAActivationLetterOrderTaskConfig config) {
        JwtSecret jwtSecret = config.getAirlock2faSettings().getRepository().getStorageEncryptionConfig().getJwtSecret();
        return new JwtHmacAndAesGcmEncryptionImpl(jwtSecret.getJwtKeys());
    }

    /**
     * User context data is looked up lazily: the lambda queries the user store by identity only
     * when the printing service calls it. The output directory is required, since toPath is called
     * on it directly, while a null working directory or language context-data name becomes
     * Optional.empty().
     */
    private static Airlock2FAActivationLetterPrintingService activationLetterPrintingService(Airlock2FAActivationLetterOrderTaskConfig config) {
        return new Airlock2FAActivationLetterPrintingServiceImpl(
                userId -> config.getUserStore().getByIdentity(userId).getContextData(),
                qrCodeImageReader(config),
                config.getRenderer(),
                config.getOutputDirectory().toPath(),
                Optional.ofNullable(config.getWorkingDirectory()).map(File::toPath),
                Optional.ofNullable(config.getLanguageContextDataName())
        );
    }

    /**
     * The QR code reader is configured from the same server settings as the admin API services.
     */
    private static QrCodeImageReader qrCodeImageReader(Airlock2FAActivationLetterOrderTaskConfig config) {
        return new QrCodeImageReaderImpl(config.getAirlock2faSettings().getFuturaeServer());
    }
}
