/*
 * Supplies the email OTP authentication step with its collaborators, all read from
 * EmailOtpAuthenticationStepConfig. These are the email service, the recipient address provider,
 * optional masking, an OTP factory, the step session, the step settings and the authentication
 * method. Plugin configs are turned into logic through PluginConfigToLogic, and every provider is
 * exposed to the parent injector, while configure binds nothing.
 */
package com.taldezo.iam.authentication.infrastructure.factory;

import com.taldezo.iam.authentication.application.configuration.emailotp.EmailOtpAuthenticationStepConfig;
import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.base.misc.time.TimeProvider;
import com.taldezo.iam.common.api.domain.model.authmethod.AuthenticationMethod;
import com.taldezo.iam.common.api.domain.model.valueprovider.ValueProvider;
import com.taldezo.iam.common.api.domain.service.email.EmailService;
import com.taldezo.iam.common.domain.model.masking.StringMasking;
import com.taldezo.iam.common.domain.model.otp.OneTimePasswordFactory;
import com.taldezo.iam.common.domain.model.otp.OneTimePasswordFactoryImpl;
import com.taldezo.iam.core.misc.impl.authen.AuthenticationMethodFactory;
import com.taldezo.iam.flow.api.domain.model.session.FlowSession;
import com.taldezo.iam.flow.infrastructure.step.StepSessionModuleHelper;
import com.taldezo.iam.flow.shared.domain.model.step.email.EmailOtpAuthenticationStepSession;
import com.taldezo.iam.flow.shared.domain.model.step.email.EmailOtpAuthenticationStepSettings;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.Optional;

/**
 * Instantiates services, configurations and components for the email OTP authentication step.
 */
@ModuleForConfig(EmailOtpAuthenticationStepConfig.class)
public final class EmailOtpAuthenticationModule extends PrivateModule {

    @Exposed
    @Provides
    EmailService provideEmailService(final EmailOtpAuthenticationStepConfig config) {
        return config.getEmailService();
    }

    @Exposed
    @Provides
    ValueProvider<String> provideRecipientAddressValueProvider(final EmailOtpAuthenticationStepConfig config,
                                                               final PluginConfigToLogic pluginToConfig) {
        // Converts the recipient address plugin config into a String value provider.
        return pluginToConfig.getLogic(config.getRecipientAddress());
    }

    @Exposed
    @Provides
    Optional<StringMasking> provideEmailMasking(final EmailOtpAuthenticationStepConfig config,
                                                final PluginConfigToLogic toLogic) {
        // Empty when no masking settings are configured; otherwise the settings are converted to
        // masking logic.
        return config.getMaskingSettings()
                .map(toLogic::getLogic);
    }

    @Exposed
    @Provides
    OneTimePasswordFactory provideOneTimePasswordFactory(final EmailOtpAuthenticationStepConfig config,
                                                         final TimeProvider timeProvider) {
        // Generator and validity are passed as method references rather than values, so the
        // factory reads them from the config when it calls them. Time comes from the injected
        // TimeProvider.
        return new OneTimePasswordFactoryImpl(config::getOtpGenerator,
                                              config::getOtpValidty,
                                              timeProvider);
    }

    @Exposed
    @Provides
    EmailOtpAuthenticationStepSession provideEmailOtpAuthenticationStepSession(final FlowSession flowSession) {
        // Retrieves the step session from the current flow session by its class.
        return StepSessionModuleHelper.retrieveStepSession(flowSession, EmailOtpAuthenticationStepSession.class);
    }

    @Exposed
    @Provides
    EmailOtpAuthenticationStepSettings provideEmailOtpAuthenticationStepSettings(
            final EmailOtpAuthenticationStepConfig config) {
        // Arguments are positional: HTML template flag, ignore-case flag, OTP validity, max
        // retries, max resends. Keep this order in step with the settings constructor.
        return new EmailOtpAuthenticationStepSettings(
                config.isMessageTemplateIsHtml(),
                config.isIgnoreCase(),
                config.getOtpValidty(),
                config.getMaxRetries(),
                config.getMaxResends());
    }

    @Exposed
    @Provides
    AuthenticationMethod provideAuthenticationMethod(final EmailOtpAuthenticationStepConfig config) {
        // The configured method ID is resolved through the factory on each injection, as the
        // provider is unscoped.
        return AuthenticationMethodFactory.authMethodFor(config.getAuthenticationMethodId());
    }

    @Override
    protected void configure() {
        // no public logic to be exposed
    }
}
