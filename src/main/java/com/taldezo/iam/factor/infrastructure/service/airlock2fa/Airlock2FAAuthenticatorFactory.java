/*
 * Assembles an authenticator from a configuration object through static methods only. The
 * authenticator gets a signing logger, the configured factors, a user repository built from the
 * repository settings, an authentication service, a token ID coder, string resources read from the
 * configured file, and the user trail logger as a method reference. The authentication service
 * gets suppliers rather than ready objects, so the service decides when and how often the rest
 * client, request factories, answer readers, QR code reader and pre-authentication service are
 * built. Each request factory is built from the same server settings, with its own authentication
 * data and real-time clock.
 */
package com.taldezo.iam.factor.infrastructure.service.airlock2fa;

import com.taldezo.iam.base.misc.time.RealTimeProvider;
import com.taldezo.iam.core.infrastructure.IamSigningLogger;
import com.taldezo.iam.core.misc.impl.authen.ConfigStringResourceProvider;
import com.taldezo.iam.factor.application.configuration.airlock2fa.Airlock2FAAuthenticatorConfig;
import com.taldezo.iam.factor.application.configuration.airlock2fa.Airlock2FARepositoryConfig;
import com.taldezo.iam.factor.application.configuration.airlock2fa.Airlock2FASettings;
import com.taldezo.iam.factor.application.service.airlock2fa.Airlock2FAAuthenticator;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAAuthTokenIdCoderImpl;
import com.taldezo.iam.factor.domain.service.airlock2fa.QrCodeImageReader;
import com.taldezo.iam.factor.domain.service.airlock2fa.repository.Airlock2FAUserRepository;
import com.taldezo.iam.factor.infrastructure.repository.airlock2fa.Airlock2FAUserRepositoryImpl;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.Airlock2FAAuthenticationServiceImpl;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.ExtraInfoProcessor;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.Airlock2FAAuthApiDeviceManagementServiceImpl;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.Airlock2FAPreAuthenticationServiceImpl;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.FuturaeAuthApiDeviceManagementRequestFactory;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.FuturaeAuthApiPreAuthenticationAnswerReader;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.FuturaeAuthApiPreAuthenticationRequestFactory;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.FuturaeAuthApiPreAuthenticationResponseMapper;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.FuturaeAuthenticationAnswerReaders;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.FuturaeAuthenticationRequestFactory;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.FuturaeAuthenticationResponseMapper;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.FuturaeExchangeTokenAnswerReaders;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.FuturaeExchangeTokenResponseMapper;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.FuturaeRequestFactory;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.QrCodeImageReaderImpl;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.header.FuturaeAuthenticationDataFactory;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer.ExtraInfoEncryptionImpl;
import com.taldezo.iam.log.usertrail.UserTrailLogger;

/**
 * Factory to create Airlock2FA authenticators.
 */
public final class Airlock2FAAuthenticatorFactory {

    /**
     * Creates an {@link Airlock2FAAuthenticator} for the given {@link Airlock2FAAuthenticatorConfig}.
     *
     * @return {@link Airlock2FAAuthenticator}
     */
    public static Airlock2FAAuthenticator createAirlock2FAAuthenticator(Airlock2FAAuthenticatorConfig config) {
        // These settings feed the repository, the authentication service and the authenticator
        // itself.
        Airlock2FASettings airlock2FaSettings = config.getAirlock2faSettings();

        return new Airlock2FAAuthenticator(new IamSigningLogger(), airlock2FaSettings, config.getFactors(),
                createUserRepository(airlock2FaSettings.getRepository()), newAuthenticationService(airlock2FaSettings),
                new Airlock2FAAuthTokenIdCoderImpl(), new ConfigStringResourceProvider(config.getStringResourcesFile()),
                UserTrailLogger::log);
    }

    private static Airlock2FAAuthenticationServiceImpl newAuthenticationService(Airlock2FASettings config){

        // Every lambda captures config, so server settings, the rest client and the payload
        // encryption key are read only when a supplier runs, not when the authenticator is
        // created. The extra info processor gets an encryption only if a payload encryption key is
        // configured, because mapping an empty Optional stays empty. The device management service
        // receives its rest client and request factory directly, but both are still built inside a
        // supplier. Three separate request factories are made, for authentication,
        // pre-authentication and device management.
        return new Airlock2FAAuthenticationServiceImpl(
                () -> config.getFuturaeServer().getRestClient(),
                () -> new FuturaeAuthenticationRequestFactory(
                        new FuturaeRequestFactory(FuturaeAuthenticationDataFactory.createFuturaeAuthenticationData(config.getFuturaeServer()),
                                new RealTimeProvider()),
                        () -> new ExtraInfoProcessor(
                                () -> config.getPayloadEncryptionKey().map(ExtraInfoEncryptionImpl::new),
                                config::getPayloadEncryptionSettings)),
                () -> new FuturaeAuthenticationAnswerReaders(new FuturaeAuthenticationResponseMapper()),
                () -> new FuturaeExchangeTokenAnswerReaders(new FuturaeExchangeTokenResponseMapper()),
                () -> newQrCodeImageReader(config),
                () -> new Airlock2FAPreAuthenticationServiceImpl(
                    () -> config.getFuturaeServer().getRestClient(),
                                () -> new FuturaeAuthApiPreAuthenticationRequestFactory(
                                    new FuturaeRequestFactory(FuturaeAuthenticationDataFactory.createFuturaeAuthenticationData(config.getFuturaeServer()),
                                            new RealTimeProvider())),
                    () -> new FuturaeAuthApiPreAuthenticationAnswerReader(
                        new FuturaeAuthApiPreAuthenticationResponseMapper()),
                    () -> new Airlock2FAAuthApiDeviceManagementServiceImpl(
                            config.getFuturaeServer().getRestClient(),
                            new FuturaeAuthApiDeviceManagementRequestFactory(
                        new FuturaeRequestFactory(FuturaeAuthenticationDataFactory.createFuturaeAuthenticationData(config.getFuturaeServer()),
                                new RealTimeProvider())))
                ));
    }

    /**
     * Builds the QR code reader from the server settings; the authentication service reaches it
     * through a supplier.
     */
    private static QrCodeImageReader newQrCodeImageReader(Airlock2FASettings config) {
        return new QrCodeImageReaderImpl(config.getFuturaeServer());
    }

    private static Airlock2FAUserRepository createUserRepository(Airlock2FARepositoryConfig config) {
        // The repository works from the jOOQ configuration held in the repository settings.
        return new Airlock2FAUserRepositoryImpl(config.jooqConfig());
    }

    /**
     * The constructor is private and throws AssertionError, so even a reflective call cannot
     * create an instance.
     */
    private Airlock2FAAuthenticatorFactory() {
        throw new AssertionError();
    }
}
