/*
 * Wires mTAN token administration from the token controller registered under the id MTAN. Its
 * MtanSettings feed the SMS settings, phone number masking, default country code, OTP generator
 * and validity, and the mTAN handler used by both token repositories. The hash function and shared
 * secret come from the admin REST config instead of the controller. MtanTokenService and the
 * AuthenticationMethod named MTAN are exposed. The request-scoped SMS and OTP services stay
 * private. No provider here is a singleton, so each provision goes through the controller lookup
 * again.
 */
package com.taldezo.iam.admin.infrastructure.factory.prot;

import com.taldezo.iam.admin.api.domain.model.administrator.CurrentAdministrator;
import com.taldezo.iam.admin.application.configuration.AdminappRestConfigSpec;
import com.taldezo.iam.admin.application.configuration.mtan.MtanTokenController;
import com.taldezo.iam.admin.application.service.token.mtan.MtanTokenService;
import com.taldezo.iam.admin.application.service.token.mtan.OneTimePasswordService;
import com.taldezo.iam.admin.application.service.token.mtan.OneTimePasswordServiceImpl;
import com.taldezo.iam.admin.domain.model.authmethod.AuthenticationMethod;
import com.taldezo.iam.admin.domain.model.token.TokenController;
import com.taldezo.iam.admin.domain.model.token.mtan.MtanAuthenticationMethod;
import com.taldezo.iam.base.api.domain.model.exception.ServiceConfigurationException;
import com.taldezo.iam.base.misc.time.TimeProvider;
import com.taldezo.iam.common.domain.model.otp.OneTimePasswordFactory;
import com.taldezo.iam.common.domain.model.otp.OneTimePasswordFactoryImpl;
import com.taldezo.iam.common.domain.model.phone.VisiblePhoneNumberDigits;
import com.taldezo.iam.common.domain.model.token.mtan.CommonMtanTokenRepository;
import com.taldezo.iam.common.domain.model.token.mtan.MtanTokenRepository;
import com.taldezo.iam.common.domain.service.sms.DefaultSmsValidator;
import com.taldezo.iam.common.domain.service.sms.SmsService;
import com.taldezo.iam.core.domain.model.phone.CountryCallingCode;
import com.taldezo.iam.core.domain.model.security.SharedSecret;
import com.taldezo.iam.core.misc.authen.SecretStringGenerator;
import com.taldezo.iam.core.misc.impl.authen.mtan.MtanSettings;
import com.taldezo.iam.core.misc.util.password.hash.PasswordHash;
import com.taldezo.iam.log.api.signing.SigningLogger;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import jakarta.inject.Named;
import jakarta.inject.Provider;

import java.time.Duration;
import java.util.Optional;

public class MtanTokenServiceModule extends PrivateModule {

    /**
     * Every settings-based provider below depends on this one. A missing MTAN controller therefore
     * surfaces in all of them.
     */
    @Provides
    MtanSettings provideMtanSettings(MtanTokenController tokenController) {
        return tokenController.getMtanSettings();
    }

    @Provides
    SmsService.SmsServiceSettings smsServiceSettings(MtanSettings mtanSettings) {
        // The gateway from the settings is used twice: as the sending gateway, and as the argument
        // that DefaultSmsValidator is built with.
        return SmsService.SmsServiceSettings.builder()
                .smsGateway(mtanSettings.getSmsGateway())
                .smsValidator(new DefaultSmsValidator(mtanSettings.getSmsGateway()))
                .configuredOriginator(mtanSettings.getOriginatorName())
                .build();
    }

    @Provides
    VisiblePhoneNumberDigits provideVisiblePhoneNumberDigits(MtanSettings mtanSettings) {
        return VisiblePhoneNumberDigits.of(mtanSettings.getVisiblePhoneNumberDigits());
    }

    @Provides
    CountryCallingCode countryCallingCode(MtanSettings mtanSettings) {
        return mtanSettings.getDefaultCountryCode();
    }

    @Provides
    SecretStringGenerator provideSecretStringGenerator(MtanSettings mtanSettings) {
        return mtanSettings.getOtpGenerator();
    }

    /**
     * This binding has no qualifier, so any plain Duration injected inside this module is the
     * configured OTP validity.
     */
    @Provides
    java.time.Duration provideOtpValidity(MtanSettings mtanSettings) {
        return mtanSettings.getOtpValidity();
    }

    @Provides
    OneTimePasswordFactory provideOneTimePasswordFactory(MtanSettings mtanSettings, TimeProvider timeProvider) {
        // The generator is passed as a method reference, so getOtpGenerator is read each time the
        // factory calls the supplier. The duration supplier always returns eight hours,
        // independent of getOtpValidity.
        return new OneTimePasswordFactoryImpl(mtanSettings::getOtpGenerator, () -> java.time.Duration.ofHours(8), timeProvider);
    }

    @Provides
    Optional<PasswordHash> providePasswordHash(AdminappRestConfigSpec restConfig) {
        return restConfig.getHashFunction();
    }

    @Provides
    SharedSecret provideSharedSecret(AdminappRestConfigSpec restConfig) {
        // When no shared secret is configured, SharedSecret.of receives null.
        return SharedSecret.of(restConfig.getHashSharedSecret().orElse(null));
    }

    @Provides
    CommonMtanTokenRepository commonTokenRepository(MtanSettings mtanSettings) {
        return new CommonMtanTokenRepository(mtanSettings.getMtanHandler());
    }

    @Provides
    MtanTokenRepository provideTokenRepository(
            CurrentAdministrator administrator,
            MtanSettings mtanSettings,
            CommonMtanTokenRepository commonTokenRepository,
            MtanTokenController tokenControllerConfig) {

        // The administrator name is read from CurrentAdministrator when this provider runs. Since
        // the provider is unscoped, each injection builds a new repository with the name current
        // at that moment.
        return MtanTokenRepository.builder()
                .administratorName(administrator.getName())
                .mtanHandler(mtanSettings.getMtanHandler())
                .commonMtanTokenRepository(commonTokenRepository)
                .letterRenderer(tokenControllerConfig.getSecretLetterRenderer())
                .deletePropertiesWithCredential(tokenControllerConfig.getDeletePropertiesWithCredential())
                .build();
    }

    @Provides
    MtanTokenController credentialController(Provider<TokenController.TokenControllers> tokenControllers) {
        // Here the return value of checkPresent is not used. orElseThrow unwraps the Optional and
        // throws NoSuchElementException if it is still empty.
        final Optional<MtanTokenController> tokenController =
                tokenControllers.get().ofId("MTAN");
        ServiceConfigurationException.checkPresent(tokenController,
                "mTAN token controller must be configured.");
        return tokenController.orElseThrow();
    }


    /**
     * The qualifier MtanSmsService means consumers must inject it by that name. The binding is not
     * exposed, so only this module can use it.
     */
    @Provides
    @RequestScoped
    @Named("MtanSmsService")
    SmsService provideSmsService(SmsService.SmsServiceSettings settings, SigningLogger logger) {
        return SmsService.builder()
                .settings(settings)
                .signingLogger(logger)
                .build();
    }

    @Provides
    @RequestScoped
    @Exposed
    @Named("MTAN")
    AuthenticationMethod provideAuthMethod(
            MtanSettings mtanSettings,
            final MtanTokenController controller,
            final MtanTokenService service) {
        // The flag for auto-ordering when an auth method is added comes from
        // isAutoOrderCredential, and the flag for new users comes from isAutoOrderForNewUsers.
        return MtanAuthenticationMethod.builder()
                .settings(mtanSettings)
                .configuredId(controller.getConfiguredId())
                .autoOrderOnAuthMethodAdd(controller.isAutoOrderCredential())
                .autoOrderOnUserCreate(controller.isAutoOrderForNewUsers())
                .service(service)
                .build();
    }

    @Override
    protected void configure() {
        bind(MtanTokenService.class).in(RequestScoped.class);
        expose(MtanTokenService.class);

        // The OTP service is bound per request but not exposed, so only bindings inside this
        // module receive it.
        bind(OneTimePasswordService.class).to(OneTimePasswordServiceImpl.class).in(RequestScoped.class);
    }

}
