/*
 * Wires the mTAN approval step of public self-service from its step config inside a Guice private
 * module. The step config yields the OTP check spec, which yields the basic mTAN settings; the
 * handler, SMS, phone-digit and country-code values all derive from those settings. The
 * untargetted classes in configure are built from these private providers. Outside the module only
 * the OTP spec, the step session, the authentication method and the MtanOtpCheckingService
 * interface are visible.
 */
package com.taldezo.iam.publicselfservice.infrastructure.factory.shared;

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
import com.taldezo.iam.publicselfservice.application.configuration.steps.MtanPublicSelfServiceApprovalStepConfig;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.Optional;

/**
 * Module for {@link MtanPublicSelfServiceApprovalStepConfig}
 */
@ModuleForConfig(MtanPublicSelfServiceApprovalStepConfig.class)
public final class MtanApprovalStepModule extends PrivateModule {

    /**
     * Exposed because other modules need the step's OTP spec, and every other provider in this
     * module reads its settings from it.
     */
    @Exposed
    @Provides
    MtanOtpCheckConfigSpec provideMtanOtpCheckConfig(MtanPublicSelfServiceApprovalStepConfig stepConfig) {
        return stepConfig.getMtanSettings();
    }

    @Provides
    MtanMessageProvider provideMtanMessageProvider(MtanPublicSelfServiceApprovalStepConfig config,
            PluginConfigToLogic toLogic) {
        // Resolves the configured message-provider plugin to its logic object; not exposed, so
        // only code built in this module can inject it.
        return toLogic.getLogic(config.getMessageProvider());
    }

    @Provides
    BasicMtanSettings provideBasicMtanSettings(MtanOtpCheckConfigSpec settings) {
        return settings.getBasicSettings();
    }

    @Provides
    MtanHandler provideMtanHandler(BasicMtanSettings settings) {
        return settings.getMtanHandler();
    }

    /**
     * Maps the four OTP flags to the settings builder. The names differ between the two sides:
     * isLastTokenAutomaticallySelected feeds chooseLastNumberAutomatically, and isResendSameOtp
     * feeds retransmitSameToken.
     */
    @Provides
    MtanOtpCheckingServiceImpl.MtanAuthenticationServiceSettings provideMtanAuthenticationServiceSettings(
            MtanOtpCheckConfigSpec otpConfig) {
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
        // Has no scope, so each injection looks the MtanOtpCheckingSession up again from the
        // current FlowSession instead of caching one.
        return StepSessionModuleHelper.retrieveStepSession(flowSession, MtanOtpCheckingSession.class);
    }

    @Exposed
    @Provides
    AuthenticationMethod provideAuthenticationMethod(MtanPublicSelfServiceApprovalStepConfig config) {
        // Turns the configured authentication method id into the AuthenticationMethod object that
        // this step reports.
        return AuthenticationMethodFactory.authMethodFor(config.getAuthenticationMethodId());
    }

    @Provides
    Optional<AuthTokenIdAttribute> authTokenIdAttribute() {
        // This step carries no auth-token-id attribute, so private consumers that inject the
        // Optional always receive an empty one.
        return Optional.empty();
    }

    @Provides
    OneTimePasswordFactory provideOneTimePasswordFactory(MtanOtpCheckConfigSpec otpConfig,
            TimeProvider timeProvider) {
        // Generator and validity are passed as method references, so they are read from the config
        // when the factory invokes them, not when this provider runs.
        return new OneTimePasswordFactoryImpl(otpConfig::getOtpGenerator, otpConfig::getOtpValidity, timeProvider);
    }

    @Provides
    MtanSmsFactory.MtanSmsFactorySettings provideMtanSmsFactorySettings(BasicMtanSettings settings) {
        return MtanSettingsFactory.createMtanSmsFactorySettings(settings);
    }

    @Provides
    SmsService.SmsServiceSettings provideSmsServiceSettings(BasicMtanSettings settings) {
        return MtanSettingsFactory.createSmsServiceSettings(settings);
    }

    @Provides
    VisiblePhoneNumberDigits provideVisiblePhoneNumberDigits(BasicMtanSettings settings) {
        return settings.getVisiblePhoneNumberDigits();
    }

    @Provides
    CountryCallingCode provideCountryCallingCode(BasicMtanSettings settings) {
        return settings.getDefaultCountryCode();
    }


    @Override
    protected void configure() {
        // Untargetted bindings create these classes inside this private module, where the
        // unexposed settings, handler and phone providers above can be injected into them.
        bind(UserPrincipalWithMtan.class);
        bind(MtanSmsFactory.class);
        bind(SmsService.class);
        bind(LoginMtanTokenRepository.class);
        bind(PhoneNumberService.class);
        bind(MtanTokens.class);

        // Only the service interface is exposed. The implementation and its SMS, token and phone
        // collaborators stay private to this step.
        bind(MtanOtpCheckingService.class).to(MtanOtpCheckingServiceImpl.class);
        expose(MtanOtpCheckingService.class);
    }
}
