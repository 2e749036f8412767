package com.taldezo.iam.transactionapproval.infrastructure.factory;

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
import com.taldezo.iam.transactionapproval.application.configuration.mtan.MtanTransactionApprovalStepConfig;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.Optional;

/**
 * Guice module for configuring the MTAN (Mobile Transaction Authentication Number) authorization step.
 *
 * <p>
 * This module provides the necessary bindings for the mTAN authentication approval process
 * and configures various dependencies required for verifying one-time passwords sent via SMS.
 * </p>
 *
 * <p>
 * The module includes configurations for SMS text message sending, OTP validation, and
 * authentication services specific to granting the user the authorization to process a transaction.
 * </p>
 *
 * @see UserPrincipalWithMtan
 * @see MtanSmsFactory
 * @see SmsService
 * @see LoginMtanTokenRepository
 * @see MtanOtpCheckingService
 */
@ModuleForConfig(MtanTransactionApprovalStepConfig.class)
public final class MtanTransactionApprovalStepModule extends PrivateModule {

  /**
   * Provides the MTAN OTP check configuration from the given step configuration.
   *
   * @param stepConfig the MTAN transaction authentication step configuration
   * @return the {@link MtanOtpCheckConfigSpec} containing OTP verification settings
   */
  @Exposed
  @Provides
  MtanOtpCheckConfigSpec provideMtanOtpCheckConfig(MtanTransactionApprovalStepConfig stepConfig) {
    // This is the root of the settings chain. BasicMtanSettings, the handler, the SMS settings,
    // the visible digits and the country code are all derived from this value, so changing it
    // changes all of them. It is exposed so code outside this private module can read the OTP
    // check settings.
    return stepConfig.getMtanSettings();
  }

  /**
   * Provides the MTAN message provider that generates the text content of the SMS messages.
   *
   * @param config   the MTAN transaction authentication step configuration
   * @param toLogic  the plugin configuration-to-logic resolver
   * @return the configured {@link MtanMessageProvider}
   */
  @Provides
  MtanMessageProvider provideMtanMessageProvider(MtanTransactionApprovalStepConfig config, PluginConfigToLogic toLogic) {
    // The provider is unscoped, so the plugin logic is resolved through toLogic on every
    // injection.
    return toLogic.getLogic(config.getMessageProvider());
  }

  /**
   * Provides the basic MTAN settings extracted from the OTP check configuration.
   *
   * @param settings the MTAN OTP check configuration
   * @return the basic {@link BasicMtanSettings}
   */
  @Provides
  BasicMtanSettings provideBasicMtanSettings(MtanOtpCheckConfigSpec settings) {
    return settings.getBasicSettings();
  }

  /**
   * Provides the MTAN handler extracted from the basic MTAN settings.
   *
   * @param settings the basic MTAN settings
   * @return the configured {@link MtanHandler}
   */
  @Provides
  MtanHandler provideMtanHandler(BasicMtanSettings settings) {
    return settings.getMtanHandler();
  }

  /**
   * Provides the settings for the MTAN authentication service impl..
   *
   * @param otpConfig the MTAN OTP configuration
   * @return the {@link MtanOtpCheckingServiceImpl.MtanAuthenticationServiceSettings} used for OTP validation
   */
  @Provides
  MtanOtpCheckingServiceImpl.MtanAuthenticationServiceSettings provideMtanAuthenticationServiceSettings(MtanOtpCheckConfigSpec otpConfig) {
    // The builder names differ from the config getters. Last-token selection maps to
    // chooseLastNumberAutomatically, and resendSameOtp maps to retransmitSameToken. Keep each pair
    // aligned when adding flags.
    return MtanOtpCheckingServiceImpl.MtanAuthenticationServiceSettings.builder()
        .chooseLastNumberAutomatically(otpConfig.isLastTokenAutomaticallySelected())
        .retransmitSameToken(otpConfig.isResendSameOtp())
        .otpCaseSensitive(otpConfig.isOtpCaseSensitive())
        .autoSelectSingleNumber(otpConfig.isAutoSelectSingleNumber())
        .build();
  }

  /**
   * Provides the MTAN authentication session from the flow session.
   *
   * @return the {@link MtanOtpCheckingSession} for tracking the MTAN authentication process
   */
  @Exposed
  @Provides
  MtanOtpCheckingSession provideMtanAuthenticationSession(FlowSession flowSession) {
    // The session is read from the flow session, so OTP checking state carries across the requests
    // of one flow. It is exposed for consumers outside this module.
    return StepSessionModuleHelper.retrieveStepSession(flowSession, MtanOtpCheckingSession.class);
  }

  /**
   * Provides the authentication method configured for the MTAN authorization step.
   *
   * @param config the MTAN transaction authentication step configuration
   * @return the {@link AuthenticationMethod} for verifying OTPs
   */
  @Exposed
  @Provides
  AuthenticationMethod provideAuthenticationMethod(MtanTransactionApprovalStepConfig config) {
    // The method is resolved from the configured ID rather than from the OTP settings. It is
    // exposed so callers outside the module report the same method.
    return AuthenticationMethodFactory.authMethodFor(config.getAuthenticationMethodId());
  }

  /**
   * Provides the authentication token ID attribute from the session.
   *
   * @return an {@link Optional} containing the {@link AuthTokenIdAttribute} if present
   */
  @Provides
  Optional<AuthTokenIdAttribute> authTokenIdAttribute(FlowSession flowSession) {
    // The result is empty when the flow has no AuthTokenIdAttribute, and consumers must handle
    // that absence.
    return flowSession.flowAttributes().tryGetAttribute(AuthTokenIdAttribute.class);
  }

  /**
   * Provides the one-time password factory configured with the specified OTP settings.
   *
   * @param otpConfig the MTAN OTP check configuration
   * @param timeProvider the time provider for timestamp-based OTP generation
   * @return an implementation of {@link OneTimePasswordFactory}
   */
  @Provides
  OneTimePasswordFactory provideOneTimePasswordFactory(MtanOtpCheckConfigSpec otpConfig, TimeProvider timeProvider) {
    // Generator and validity are passed as method references. They are read from the config when
    // the factory calls them, not when this provider runs.
    return new OneTimePasswordFactoryImpl(otpConfig::getOtpGenerator, otpConfig::getOtpValidity, timeProvider);
  }

  /**
   * Provides the factory settings used to create Mtan SMS messages.
   *
   * @param settings the basic MTAN settings
   * @return the {@link MtanSmsFactory.MtanSmsFactorySettings}
   */
  @Provides
  MtanSmsFactory.MtanSmsFactorySettings provideMtanSmsFactorySettings(BasicMtanSettings settings) {
    return MtanSettingsFactory.createMtanSmsFactorySettings(settings);
  }

  /**
   * Provides the settings used by the SMS service.
   *
   * @param settings the basic MTAN settings
   * @return the {@link SmsService.SmsServiceSettings}
   */
  @Provides
  SmsService.SmsServiceSettings provideSmsServiceSettings(BasicMtanSettings settings) {
    return MtanSettingsFactory.createSmsServiceSettings(settings);
  }

  /**
   * Provides the visible phone number digits configuration.
   *
   * @param settings the basic MTAN settings
   * @return the {@link VisiblePhoneNumberDigits}
   */
  @Provides
  VisiblePhoneNumberDigits provideVisiblePhoneNumberDigits(BasicMtanSettings settings) {
    return settings.getVisiblePhoneNumberDigits();
  }

  /**
   * Provides the default country calling code.
   *
   * @param settings the basic MTAN settings
   * @return the {@link CountryCallingCode}
   */
  @Provides
  CountryCallingCode provideCountryCallingCode(BasicMtanSettings settings) {
    return settings.getDefaultCountryCode();
  }

  @Override
  protected void configure() {
    // These are untargeted bindings, so Guice builds the concrete classes inside this private
    // module, and they are not visible outside it. With no scope, each injection gets a new
    // instance. Only MtanOtpCheckingService and the @Exposed providers are published.
    bind(UserPrincipalWithMtan.class);
    bind(MtanSmsFactory.class);
    bind(SmsService.class);
    bind(LoginMtanTokenRepository.class);
    bind(PhoneNumberService.class);
    bind(MtanTokens.class);
    bind(MtanOtpCheckingService.class).to(MtanOtpCheckingServiceImpl.class);
    expose(MtanOtpCheckingService.class);
  }
}
