/*
 * Assembles the mTAN verification step from MtanVerificationStepConfig in a private Guice module.
 * The step config yields the MtanOtpCheckConfigSpec, which yields BasicMtanSettings, and those
 * settings feed the handler, the SMS settings, the visible digits and the country code. Exposed
 * bindings include the verification limits, the phone number provider, the step session, the
 * authentication method, the OTP factory, both SMS settings, and the IAK and OTP verification
 * services behind their interfaces. The OTP check config, basic settings, handler, visible digits,
 * country code and message provider stay private.
 */
package com.taldezo.iam.authentication.infrastructure.factory;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.base.misc.time.TimeProvider;
import com.taldezo.iam.common.api.domain.model.authmethod.AuthenticationMethod;
import com.taldezo.iam.common.api.domain.model.valueprovider.ValueProvider;
import com.taldezo.iam.common.application.configuration.mtan.BasicMtanSettings;
import com.taldezo.iam.common.application.configuration.mtan.MtanSettingsFactory;
import com.taldezo.iam.common.domain.model.otp.OneTimePasswordFactory;
import com.taldezo.iam.common.domain.model.otp.OneTimePasswordFactoryImpl;
import com.taldezo.iam.common.domain.model.phone.VisiblePhoneNumberDigits;
import com.taldezo.iam.common.domain.service.sms.MtanSmsFactory;
import com.taldezo.iam.common.domain.service.sms.SmsService;
import com.taldezo.iam.core.domain.model.phone.CountryCallingCode;
import com.taldezo.iam.core.misc.impl.authen.AuthenticationMethodFactory;
import com.taldezo.iam.core.misc.impl.authen.mtan.MtanHandler;
import com.taldezo.iam.flow.api.domain.model.session.FlowSession;
import com.taldezo.iam.flow.infrastructure.step.StepSessionModuleHelper;
import com.taldezo.iam.flow.shared.api.domain.model.message.MtanMessageProvider;
import com.taldezo.iam.flow.shared.application.configuration.mtan.MtanOtpCheckConfigSpec;
import com.taldezo.iam.flow.shared.application.configuration.step.MtanVerificationStepConfig;
import com.taldezo.iam.flow.shared.domain.model.step.mtan.MtanVerificationSettings;
import com.taldezo.iam.flow.shared.domain.model.step.mtan.MtanVerificationStepSession;
import com.taldezo.iam.flow.shared.domain.service.mtan.MtanVerificationIakService;
import com.taldezo.iam.flow.shared.domain.service.mtan.MtanVerificationIakServiceImpl;
import com.taldezo.iam.flow.shared.domain.service.mtan.MtanVerificationOtpService;
import com.taldezo.iam.flow.shared.domain.service.mtan.MtanVerificationOtpServiceImpl;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

@ModuleForConfig(MtanVerificationStepConfig.class)
public final class MtanVerificationStepModule extends PrivateModule {

    @Provides
    MtanOtpCheckConfigSpec provideMtanOtpCheckConfig(MtanVerificationStepConfig config) {
        // Kept private here, so only bindings inside this module see the verification step's OTP
        // check settings.
        return config.getMtanSettings();
    }

    @Provides
    BasicMtanSettings provideBasicMtanSettings(MtanOtpCheckConfigSpec settings) {
        return settings.getBasicSettings();
    }

    @Provides
    MtanHandler provideMtanHandler(BasicMtanSettings settings) {
        return settings.getMtanHandler();
    }

    @Exposed
    @Provides
    MtanVerificationSettings provideMtanVerificationSettings(
            MtanVerificationStepConfig config,
            MtanOtpCheckConfigSpec mtanSettings) {
        // Takes the limits and OTP flags from the OTP check config and only the IAK requirement
        // from the step config. Visible phone digits are reduced to getCount() here, while the
        // private VisiblePhoneNumberDigits binding keeps the whole object.
        return MtanVerificationSettings.builder()
                .maxWrongOtpChecks(mtanSettings.getMaxWrongOtpChecks())
                .maxOtpResends(mtanSettings.getMaxOtpResends())
                .resendSameOtp(mtanSettings.isResendSameOtp())
                .isIakRequired(config.isIakVerificationRequired())
                .visiblePhoneNumberDigits(mtanSettings.getBasicSettings().getVisiblePhoneNumberDigits().getCount())
                .otpCaseSensitive(mtanSettings.isOtpCaseSensitive())
                .build();
    }

    @Exposed
    @Provides
    ValueProvider<String> providePhoneNumberProvider(MtanVerificationStepConfig config, PluginConfigToLogic toLogic) {
        // Resolves the configured phone number source to logic and exposes it as a String value
        // provider.
        return toLogic.getLogic(config.getPhoneNumberProvider());
    }

    @Exposed
    @Provides
    MtanVerificationStepSession provideMtanVerificationStepSession(FlowSession flowSession) {
        // Finds this step's MtanVerificationStepSession inside the current FlowSession.
        return StepSessionModuleHelper.retrieveStepSession(flowSession, MtanVerificationStepSession.class);
    }

    @Exposed
    @Provides
    AuthenticationMethod provideAuthenticationMethod(MtanVerificationStepConfig config) {
        // Maps the configured authentication method id through AuthenticationMethodFactory.
        return AuthenticationMethodFactory.authMethodFor(config.getAuthenticationMethodId());
    }

    @Exposed
    @Provides
    OneTimePasswordFactory provideOneTimePasswordFactory(MtanOtpCheckConfigSpec otpConfig,
            TimeProvider timeProvider) {
        // Exposed, so code outside this module creates OTPs with this step's generator and
        // validity. The method references re-read the config on each call.
        return new OneTimePasswordFactoryImpl(otpConfig::getOtpGenerator, otpConfig::getOtpValidity, timeProvider);
    }

    @Exposed
    @Provides
    MtanSmsFactory.MtanSmsFactorySettings provideMtanSmsFactorySettings(BasicMtanSettings settings) {
        // The SMS factory and SMS service settings are both derived from BasicMtanSettings and
        // both exposed.
        return MtanSettingsFactory.createMtanSmsFactorySettings(settings);
    }

    @Exposed
    @Provides
    SmsService.SmsServiceSettings provideSmsServiceSettings(BasicMtanSettings settings) {
        return MtanSettingsFactory.createSmsServiceSettings(settings);
    }

    @Provides
    VisiblePhoneNumberDigits provideVisiblePhoneNumberDigits(BasicMtanSettings settings) {
        // Visible digits, the country code and the message provider are private, for use by
        // bindings inside this module.
        return settings.getVisiblePhoneNumberDigits();
    }

    @Provides
    CountryCallingCode provideCountryCallingCode(BasicMtanSettings settings) {
        return settings.getDefaultCountryCode();
    }

    @Provides
    MtanMessageProvider provideMtanMessageProvider(MtanVerificationStepConfig config, PluginConfigToLogic toLogic) {
        return toLogic.getLogic(config.getMessageProvider());
    }

    @Override
    protected void configure() {
        // Implementations are bound privately and only the interface keys are exposed, so the
        // parent injector sees MtanVerificationIakService and MtanVerificationOtpService but not
        // the Impl classes.
        bind(MtanVerificationIakService.class).to(MtanVerificationIakServiceImpl.class);
        bind(MtanVerificationOtpService.class).to(MtanVerificationOtpServiceImpl.class);
        expose(MtanVerificationIakService.class);
        expose(MtanVerificationOtpService.class);
    }

}
