/*
 * Assembles the mTAN authentication step from MtanAuthStepConfig in a private Guice module.
 * Settings pass down a chain: the step config yields the MtanOtpCheckConfigSpec, and that yields
 * BasicMtanSettings. The basic settings then feed the handler, the SMS factory and service
 * settings, the visible phone digits and the default country code. These private bindings serve
 * the classes bound untargeted in configure. MtanOtpCheckingServiceImpl is exposed only through
 * its MtanOtpCheckingService interface, alongside the OTP check config, the step session and the
 * authentication method.
 */
package com.taldezo.iam.authentication.infrastructure.factory;

import com.taldezo.iam.authentication.application.configuration.mtan.MtanAuthStepConfig;
import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.base.misc.time.TimeProvider;
import com.taldezo.iam.common.api.domain.model.authmethod.AuthenticationMethod;
import com.taldezo.iam.common.application.configuration.mtan.BasicMtanSettings;
import com.taldezo.iam.common.application.configuration.mtan.MtanSettingsFactory;
import com.taldezo.iam.common.domain.model.otp.OneTimePasswordFactory;
import com.taldezo.iam.common.domain.model.otp.OneTimePasswordFactoryImpl;
import com.taldezo.iam.common.domain.model.phone.VisiblePhoneNumberDigits;
import com.taldezo.iam.common.domain.service.phone.PhoneNumberService;
import com.taldezo.iam.common.domain.service.sms.MtanSmsFactory;
import com.taldezo.iam.common.domain.service.sms.SmsService;
import com.taldezo.iam.core.domain.model.phone.CountryCallingCode;
import com.taldezo.iam.core.misc.impl.authen.AuthenticationMethodFactory;
import com.taldezo.iam.core.misc.impl.authen.mtan.MtanHandler;
import com.taldezo.iam.flow.api.domain.model.session.FlowAttributeRepository;
import com.taldezo.iam.flow.api.domain.model.session.FlowSession;
import com.taldezo.iam.flow.infrastructure.step.StepSessionModuleHelper;
import com.taldezo.iam.flow.shared.api.domain.model.message.MtanMessageProvider;
import com.taldezo.iam.flow.shared.application.configuration.mtan.MtanOtpCheckConfigSpec;
import com.taldezo.iam.flow.shared.domain.model.attributes.AuthTokenIdAttribute;
import com.taldezo.iam.flow.shared.domain.model.mtan.LoginMtanTokenRepository;
import com.taldezo.iam.flow.shared.domain.model.mtan.MtanOtpCheckingSession;
import com.taldezo.iam.flow.shared.domain.model.mtan.MtanTokens;
import com.taldezo.iam.flow.shared.domain.model.mtan.UserPrincipalWithMtan;
import com.taldezo.iam.flow.shared.domain.service.mtan.MtanOtpCheckingService;
import com.taldezo.iam.flow.shared.domain.service.mtan.MtanOtpCheckingServiceImpl;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.Optional;

@ModuleForConfig(MtanAuthStepConfig.class)
public final class MtanAuthenticationStepModule extends PrivateModule {

    @Exposed
    @Provides
    MtanOtpCheckConfigSpec provideMtanOtpCheckConfig(MtanAuthStepConfig stepConfig) {
        // Exposed so code outside this module can read the same OTP check settings this module
        // derives its private bindings from.
        return stepConfig.getMtanSettings();
    }

    @Provides
    MtanMessageProvider provideMtanMessageProvider(MtanAuthStepConfig config, PluginConfigToLogic toLogic) {
        // Resolves the configured message provider plugin to logic; the binding stays private to
        // this module.
        return toLogic.getLogic(config.getMessageProvider());
    }

    @Provides
    BasicMtanSettings provideBasicMtanSettings(MtanOtpCheckConfigSpec settings) {
        // Second link of the settings chain: BasicMtanSettings is taken from the OTP check config,
        // not from the step config directly.
        return settings.getBasicSettings();
    }

    @Provides
    MtanHandler provideMtanHandler(BasicMtanSettings settings) {
        return settings.getMtanHandler();
    }

    @Provides
    MtanOtpCheckingServiceImpl.MtanAuthenticationServiceSettings provideMtanAuthenticationServiceSettings(
            MtanOtpCheckConfigSpec otpConfig) {
        // Copies four OTP config flags into the checking service settings and renames two of them:
        // isLastTokenAutomaticallySelected becomes chooseLastNumberAutomatically, and
        // isResendSameOtp becomes retransmitSameToken.
        return MtanOtpCheckingServiceImpl.MtanAuthenticationServiceSettings.builder()
                .chooseLastNumberAutomatically(otpConfig.isLastTokenAutomaticallySelected())
                .retransmitSameToken(otpConfig.isResendSameOtp())
                .otpCaseSensitive(otpConfig.isOtpCaseSensitive())
                .autoSelectSingleNumber(otpConfig.isAutoSelectSingleNumber())
                .build();
    }

    @Exposed
    @Provides
    MtanOtpCheckingSession provideMtanAuthenticationSession(FlowSession flowSession) {
        // Finds this step's MtanOtpCheckingSession inside the current FlowSession.
        return StepSessionModuleHelper.retrieveStepSession(flowSession, MtanOtpCheckingSession.class);
    }

    @Exposed
    @Provides
    AuthenticationMethod provideAuthenticationMethod(MtanAuthStepConfig config) {
        // Maps the configured authentication method id to its AuthenticationMethod through
        // AuthenticationMethodFactory.
        return AuthenticationMethodFactory.authMethodFor(config.getAuthenticationMethodId());
    }

    @Provides
    Optional<AuthTokenIdAttribute> authTokenIdAttribute(FlowAttributeRepository attributes) {
        // Looks the attribute up on each injection and returns an empty Optional when the flow
        // holds no AuthTokenIdAttribute, so consumers must handle its absence.
        return attributes.tryGetAttribute(AuthTokenIdAttribute.class);
    }

    @Provides
    OneTimePasswordFactory provideOneTimePasswordFactory(MtanOtpCheckConfigSpec otpConfig,
            TimeProvider timeProvider) {
        // Passes method references rather than values, so the generator and validity are read from
        // the config whenever the factory calls them, alongside the injected TimeProvider.
        return new OneTimePasswordFactoryImpl(otpConfig::getOtpGenerator, otpConfig::getOtpValidity, timeProvider);
    }

    @Provides
    MtanSmsFactory.MtanSmsFactorySettings provideMtanSmsFactorySettings(BasicMtanSettings settings) {
        // Both SMS settings objects are derived by MtanSettingsFactory from the same
        // BasicMtanSettings.
        return MtanSettingsFactory.createMtanSmsFactorySettings(settings);
    }

    @Provides
    SmsService.SmsServiceSettings provideSmsServiceSettings(BasicMtanSettings settings) {
        return MtanSettingsFactory.createSmsServiceSettings(settings);
    }

    @Provides
    VisiblePhoneNumberDigits provideVisiblePhoneNumberDigits(BasicMtanSettings settings) {
        // Visible digits and the default country code are taken straight from the basic settings
        // and stay private to this module.
        return settings.getVisiblePhoneNumberDigits();
    }

    @Provides
    CountryCallingCode provideCountryCallingCode(BasicMtanSettings settings) {
        return settings.getDefaultCountryCode();
    }

    @Override
    protected void configure() {
        // Untargeted bindings make Guice construct these classes inside this private environment,
        // so their dependencies can resolve against the private providers above, which the parent
        // injector cannot see.
        bind(UserPrincipalWithMtan.class);
        bind(MtanSmsFactory.class);
        bind(SmsService.class);
        bind(LoginMtanTokenRepository.class);
        bind(PhoneNumberService.class);
        bind(MtanTokens.class);
        // The implementation is bound privately, and only the interface key is exposed to the
        // parent injector.
        bind(MtanOtpCheckingService.class).to(MtanOtpCheckingServiceImpl.class);
        expose(MtanOtpCheckingService.class);
    }

}
