/*
 * Wires a legacy email one-time-password step for Guice from
 * LegacyEmailOtpAuthenticationStepConfig. The config drives a private OTP authenticator and the
 * exposed masking logic. The OTP step session is pulled from the flow session, and the
 * authentication method is mapped from the configured id. OtpCheckingAdapter is built inside the
 * module and exposed.
 */
package com.taldezo.iam.authentication.infrastructure.factory;

import com.taldezo.iam.authentication.application.configuration.emailotp.LegacyEmailOtpAuthenticationStepConfig;
import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.common.api.domain.model.authmethod.AuthenticationMethod;
import com.taldezo.iam.common.domain.model.masking.StringMasking;
import com.taldezo.iam.core.misc.authen.OtpCheckAuthenticator;
import com.taldezo.iam.core.misc.impl.authen.AuthenticationMethodFactory;
import com.taldezo.iam.core.misc.impl.authen.EmailOtpAuthenticator;
import com.taldezo.iam.flow.api.domain.model.session.FlowSession;
import com.taldezo.iam.flow.infrastructure.step.StepSessionModuleHelper;
import com.taldezo.iam.flow.shared.domain.model.otp.OtpCheckStepSession;
import com.taldezo.iam.flow.shared.domain.model.otp.OtpCheckingAdapter;
import com.taldezo.iam.plugin.framework.application.service.builder.plugin.PluginPropertyBuilderInitializer;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.Optional;
import java.util.concurrent.TimeUnit;

@ModuleForConfig(LegacyEmailOtpAuthenticationStepConfig.class)
public class LegacyEmailOtpAuthenticationStepModule extends PrivateModule {

    /**
     * Kept private; only bindings created in this module can inject this authenticator.
     */
    @Provides
    OtpCheckAuthenticator provideOtpCheckAuthenticator(LegacyEmailOtpAuthenticationStepConfig config) {
        return PluginPropertyBuilderInitializer.pluginBuilder(EmailOtpAuthenticator.EmailOtpAuthenticatorBuilder.class)
            .credentialPersister(config.getCredentialPersister())
            .emailService(config.getEmailService())
            .ignoreTokenCase(config.isIgnoreCase())
            .maxTokenRetransmissions(0)
            .maxTokenRetries(config.getMaxRetries())
            .messageTemplate(config.getMessageTemplate())
            .messageTemplateIsHtml(config.isMessageTemplateIsHtml())
            .retransmitSameToken(false)
            .subject(config.getEmailSubject())
            .tokenGenerator(config.getOtpGenerator())
            .tokenValidityMillis(TimeUnit.SECONDS.toMillis(config.getOtpValiditySeconds()))
            .build();
    }

    @Exposed
    @Provides
    OtpCheckStepSession provideOtpCheckStepSession(FlowSession flowSession) {
        return StepSessionModuleHelper.retrieveStepSession(flowSession, OtpCheckStepSession.class);
    }

    @Exposed
    @Provides
    AuthenticationMethod provideAuthenticationMethod(LegacyEmailOtpAuthenticationStepConfig config) {
        return AuthenticationMethodFactory.authMethodFor(config.getAuthenticationMethodId());
    }

    /**
     * Empty when the config has no masking settings; otherwise the settings are turned into their
     * logic object through PluginConfigToLogic.
     */
    @Exposed
    @Provides
    Optional<StringMasking> provideEmailMasking(LegacyEmailOtpAuthenticationStepConfig config, PluginConfigToLogic toLogic) {
        return config.getMaskingSettings().map(toLogic::getLogic);
    }

    @Override
    protected void configure() {
        // Untargeted binding, so Guice constructs the class itself inside this private module,
        // where dependencies can resolve against the module's private bindings.
        bind(OtpCheckingAdapter.class);
        expose(OtpCheckingAdapter.class);
    }
}
