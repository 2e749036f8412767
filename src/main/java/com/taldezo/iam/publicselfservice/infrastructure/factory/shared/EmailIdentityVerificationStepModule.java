/*
 * Wires email identity verification from its step config. It exposes an email sender built from
 * the config's resource keys and HTML options, the current locale, a one-time-password factory,
 * the step settings and the step session from the flow session. configure is empty because every
 * binding comes from a provider method.
 */
package com.taldezo.iam.publicselfservice.infrastructure.factory.shared;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.base.misc.time.TimeProvider;
import com.taldezo.iam.common.api.domain.model.user.CurrentLocale;
import com.taldezo.iam.common.domain.model.otp.OneTimePasswordFactory;
import com.taldezo.iam.common.domain.model.otp.OneTimePasswordFactoryImpl;
import com.taldezo.iam.common.domain.service.email.EmailSenderService;
import com.taldezo.iam.common.domain.service.email.EmailSenderServiceImpl;
import com.taldezo.iam.core.misc.impl.authen.StringResourceProvider;
import com.taldezo.iam.flow.api.domain.model.session.FlowSession;
import com.taldezo.iam.flow.infrastructure.step.StepSessionModuleHelper;
import com.taldezo.iam.publicselfservice.application.configuration.steps.EmailIdentityVerificationStepConfig;
import com.taldezo.iam.publicselfservice.domain.model.flow.session.OtpIdentityVerificationStepSession;
import com.taldezo.iam.publicselfservice.domain.model.step.EmailIdentityVerificationStepSettings;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.Locale;

@ModuleForConfig(EmailIdentityVerificationStepConfig.class)
public final class EmailIdentityVerificationStepModule extends PrivateModule {

  @Provides
  @Exposed
  EmailSenderService provideEmailSenderService(EmailIdentityVerificationStepConfig config, StringResourceProvider stringResourceProvider) {
    // Subject and body are resource keys, resolved through the injected StringResourceProvider,
    // and escaping follows the config flag.
    return EmailSenderServiceImpl.builder()
        .bodyResourceKey(config.getBodyResourceKey())
        .subjectResourceKey(config.getSubjectResourceKey())
        .emailService(config.getEmailService())
        .sendAsHtml(config.isSendAsHtml())
        .htmlEscapingEnabled(config.isEscapeHtmlValues())
        .stringResourceProvider(stringResourceProvider)
        .build();
  }

  @Provides
  @Exposed
  Locale provideLocale(CurrentLocale currentLocale) {
    // The locale is unwrapped from CurrentLocale each time this is provisioned.
    return currentLocale.get();
  }

  @Provides
  @Exposed
  OneTimePasswordFactory provideOneTimePasswordFactory(EmailIdentityVerificationStepConfig config, TimeProvider timeProvider) {
    // Method references are passed, so the generator and validity are read from the config each
    // time the factory calls them, not captured once here.
    return new OneTimePasswordFactoryImpl(config::getOtpGenerator, config::getOtpValidty, timeProvider);
  }

  @Provides
  @Exposed
  EmailIdentityVerificationStepSettings provideEmailIdentityVerificationStepSettings(EmailIdentityVerificationStepConfig config) {
    // The same OTP validity feeds both these settings and the factory above, so the two stay
    // consistent.
    return new EmailIdentityVerificationStepSettings(
        config.getEmailContextData(),
        config.getMaxFailedAttempts(),
        config.getOtpValidty(),
        config.isOtpCaseSensitive(),
        config.getAuthenticationMethodId()
    );
  }

  @Provides
  @Exposed
  OtpIdentityVerificationStepSession provideEmailIdentityVerificationStepSession(FlowSession flowSession) {
    return StepSessionModuleHelper.retrieveStepSession(flowSession, OtpIdentityVerificationStepSession.class);
  }

  @Override
  protected void configure() {}
}
