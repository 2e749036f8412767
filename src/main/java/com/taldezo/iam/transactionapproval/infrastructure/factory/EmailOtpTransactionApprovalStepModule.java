/*
 * Wires the email OTP step for transaction approval and exposes every value the module provides.
 * Most values are read directly from EmailOtpTransactionApprovalStepConfig. Plugin-config entries,
 * such as the recipient address and masking settings, are turned into runtime logic through
 * PluginConfigToLogic. The step session is read from the current FlowSession.
 */
package com.taldezo.iam.transactionapproval.infrastructure.factory;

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
import com.taldezo.iam.transactionapproval.application.configuration.email.EmailOtpTransactionApprovalStepConfig;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.Optional;

@ModuleForConfig(EmailOtpTransactionApprovalStepConfig.class)
public class EmailOtpTransactionApprovalStepModule extends PrivateModule {

    @Exposed
    @Provides
    EmailService provideEmailService(EmailOtpTransactionApprovalStepConfig config) {
        return config.getEmailService();
    }

    /**
     * The recipient address comes from the configured value provider, converted to logic, rather
     * than from a fixed string.
     */
    @Exposed
    @Provides
    ValueProvider<String> provideRecipientAddressValueProvider(EmailOtpTransactionApprovalStepConfig config,
            PluginConfigToLogic toLogic) {
        return toLogic.getLogic(config.getRecipientAddress());
    }

    /**
     * Empty when no masking settings are configured; otherwise the settings are converted into a
     * StringMasking.
     */
    @Exposed
    @Provides
    Optional<StringMasking> provideEmailMasking(EmailOtpTransactionApprovalStepConfig config, PluginConfigToLogic toLogic) {
        return config.getMaskingSettings().map(toLogic::getLogic);
    }

    /**
     * Passes method references rather than values, so the generator and validity are read from
     * config each time the factory calls them, not once at injection. The shared TimeProvider is
     * passed through.
     */
    @Exposed
    @Provides
    OneTimePasswordFactory provideOneTimePasswordFactory(EmailOtpTransactionApprovalStepConfig config, TimeProvider timeProvider) {
        return new OneTimePasswordFactoryImpl(config::getOtpGenerator, config::getOtpValidty, timeProvider);
    }

    /**
     * Uses the non-Optional helper, so this provider expects an email OTP step session to exist in
     * the flow.
     */
    @Exposed
    @Provides
    EmailOtpAuthenticationStepSession provideEmailOtpAuthenticationStepSession(FlowSession flowSession) {
        return StepSessionModuleHelper.retrieveStepSession(flowSession, EmailOtpAuthenticationStepSession.class);
    }

    /**
     * The OTP validity passed here is the same config value the OTP factory reads. The argument
     * order must match the EmailOtpAuthenticationStepSettings constructor.
     */
    @Exposed
    @Provides
    EmailOtpAuthenticationStepSettings provideEmailOtpAuthenticationStepSettings(EmailOtpTransactionApprovalStepConfig config) {
        return new EmailOtpAuthenticationStepSettings(config.isMessageTemplateIsHtml(),
                config.isIgnoreCase(),
                config.getOtpValidty(),
                config.getMaxRetries(),
                config.getMaxResends());
    }

    /**
     * Maps the configured method id to an AuthenticationMethod through the shared factory.
     */
    @Exposed
    @Provides
    AuthenticationMethod provideAuthenticationMethod(EmailOtpTransactionApprovalStepConfig config) {
        return AuthenticationMethodFactory.authMethodFor(config.getAuthenticationMethodId());
    }

    @Override
    protected void configure() {
        // nothing to do
    }
}
