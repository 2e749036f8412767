/*
 * Guice private module that wires an SMS one-time-password identity verification step from its
 * config. The config's mTAN settings feed the private SMS factory settings and SMS service
 * settings, so SmsService, which is bound inside the module, gets them. The exposed step settings,
 * step session, mTAN handler, stored mTAN item and one-time-password factory are derived from the
 * config, the flow session, the repository and the principal. The verification service and the
 * mTAN token repository are bound to their implementations and exposed. The current principal must
 * already have a known identity before an Optional<MtanItem> is requested.
 */
package com.taldezo.iam.publicselfservice.infrastructure.factory.shared;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.base.misc.time.TimeProvider;
import com.taldezo.iam.common.application.configuration.mtan.BasicMtanSettings;
import com.taldezo.iam.common.application.configuration.mtan.MtanSettingsFactory;
import com.taldezo.iam.common.domain.model.otp.OneTimePasswordFactory;
import com.taldezo.iam.common.domain.model.otp.OneTimePasswordFactoryImpl;
import com.taldezo.iam.common.domain.model.user.PrincipalInfo;
import com.taldezo.iam.common.domain.service.sms.MtanSmsFactory;
import com.taldezo.iam.common.domain.service.sms.SmsService;
import com.taldezo.iam.core.misc.impl.authen.mtan.MtanHandler;
import com.taldezo.iam.core.misc.impl.token.MtanItem;
import com.taldezo.iam.flow.api.domain.model.session.FlowSession;
import com.taldezo.iam.flow.infrastructure.step.StepSessionModuleHelper;
import com.taldezo.iam.flow.shared.api.domain.model.message.MtanMessageProvider;
import com.taldezo.iam.publicselfservice.application.configuration.steps.SmsIdentityVerificationStepConfig;
import com.taldezo.iam.publicselfservice.domain.model.flow.session.OtpIdentityVerificationStepSession;
import com.taldezo.iam.publicselfservice.domain.model.mtan.PublicSelfServiceUserWithMtan;
import com.taldezo.iam.publicselfservice.domain.model.step.SmsIdentityVerificationStepSettings;
import com.taldezo.iam.publicselfservice.domain.service.SmsIdentityVerificationService;
import com.taldezo.iam.publicselfservice.domain.service.SmsIdentityVerificationServiceImpl;
import com.taldezo.iam.publicselfservice.domain.service.repository.PublicSelfServiceMtanTokenRepository;
import com.taldezo.iam.publicselfservice.infrastructure.service.mtan.PublicSelfServiceMtanTokenRepositoryImpl;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.Optional;

@ModuleForConfig(SmsIdentityVerificationStepConfig.class)
public final class SmsIdentityVerificationStepModule extends PrivateModule {

  /**
   * Resolves the configured message provider plugin config into its runtime logic object through
   * PluginConfigToLogic.
   */
  @Provides
  MtanMessageProvider provideMtanMessageProvider(
      SmsIdentityVerificationStepConfig config, PluginConfigToLogic toLogic) {
    return toLogic.getLogic(config.getMessageProvider());
  }

  /**
   * Private source of the mTAN settings that the two factory providers below derive from.
   */
  @Provides
  BasicMtanSettings provideBasicMtanSettings(SmsIdentityVerificationStepConfig config) {
    return config.getMtanSettings();
  }

  /**
   * Derived from the mTAN settings and kept private, for use by bindings inside this module.
   */
  @Provides
  MtanSmsFactory.MtanSmsFactorySettings provideMtanSmsFactorySettings(BasicMtanSettings settings) {
    return MtanSettingsFactory.createMtanSmsFactorySettings(settings);
  }

  /**
   * Also private, so SmsService settings built here cannot clash with settings from other step
   * modules.
   */
  @Provides
  SmsService.SmsServiceSettings provideSmsServiceSettings(BasicMtanSettings settings) {
    return MtanSettingsFactory.createSmsServiceSettings(settings);
  }

  @Exposed
  @Provides
  SmsIdentityVerificationStepSettings provideSmsIdentityVerificationStepSettings(
      SmsIdentityVerificationStepConfig config) {
    // Positional constructor, so the order is maxFailedAttempts, OTP validity, case sensitivity,
    // then authentication method id. Swapping arguments of the same type would compile but
    // misconfigure the step.
    return new SmsIdentityVerificationStepSettings(
        config.getMaxFailedAttempts(),
        config.getOtpValidty(),
        config.isOtpCaseSensitive(),
        config.getAuthenticationMethodId());
  }

  @Exposed
  @Provides
  OtpIdentityVerificationStepSession provideSmsIdentityVerificationStepSession(
      FlowSession flowSession) {
    // Pulls this step's OtpIdentityVerificationStepSession out of the current flow session.
    return StepSessionModuleHelper.retrieveStepSession(
        flowSession, OtpIdentityVerificationStepSession.class);
  }

  @Exposed
  @Provides
  MtanHandler provideMtanHandler(SmsIdentityVerificationStepConfig config) {
    // Exposes the handler held in the step's mTAN settings, the same settings object the SMS
    // providers above use.
    return config.getMtanSettings().getMtanHandler();
  }

  @Exposed
  @Provides
  Optional<MtanItem> provideOptionalMtanItem(
      PublicSelfServiceMtanTokenRepository repository, PrincipalInfo principalInfo) {

    // Requires a known identity. If the principal has none, orElseThrow throws and the provision
    // fails instead of yielding an empty Optional. An empty result means only that the repository
    // holds no token for that id.
    return repository.getMtanToken(principalInfo.getKnownIdentity().orElseThrow().id());
  }

  @Exposed
  @Provides
  OneTimePasswordFactory provideOneTimePasswordFactory(
      SmsIdentityVerificationStepConfig config, TimeProvider timeProvider) {

    // The generator and validity are passed as method references, so the factory reads them from
    // the config each time it calls them instead of copying the values once here.
    return new OneTimePasswordFactoryImpl(
        config::getOtpGenerator, config::getOtpValidty, timeProvider);
  }

  @Override
  protected void configure() {
    // Exposed so step logic outside the module can use the SMS verification service.
    bind(SmsIdentityVerificationService.class).to(SmsIdentityVerificationServiceImpl.class);
    expose(SmsIdentityVerificationService.class);

    // Untargeted binding makes SmsService constructible inside this private module, where it can
    // receive the private SMS settings provided above.
    bind(SmsService.class);
    bind(PublicSelfServiceMtanTokenRepository.class)
        .to(PublicSelfServiceMtanTokenRepositoryImpl.class);
    expose(PublicSelfServiceMtanTokenRepository.class);
    // Bound here but not exposed, so it is only injectable within this module.
    bind(PublicSelfServiceUserWithMtan.class);
  }
}
