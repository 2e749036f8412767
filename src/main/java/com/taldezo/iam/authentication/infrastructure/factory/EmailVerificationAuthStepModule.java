/*
 * Supplies the email change verification step with its collaborators from
 * EmailChangeVerificationStepConfig: email service, OTP factory, step settings, step session,
 * authentication method, masking and a uniqueness validation service. The email item's stealth
 * uniqueness flag chooses the validation service. It is either a stub that accepts everything, or
 * a real EmailChangeUniquenessValidationService built inside this module using the exposed
 * settings and the StringValueUniquenessService bound in configure. The email change description
 * is read from the flow attributes and kept private to this module.
 */
package com.taldezo.iam.authentication.infrastructure.factory;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.base.misc.time.TimeProvider;
import com.taldezo.iam.common.api.domain.model.authmethod.AuthenticationMethod;
import com.taldezo.iam.common.api.domain.service.email.EmailService;
import com.taldezo.iam.common.domain.model.masking.StringMasking;
import com.taldezo.iam.common.domain.model.otp.OneTimePasswordFactory;
import com.taldezo.iam.common.domain.model.otp.OneTimePasswordFactoryImpl;
import com.taldezo.iam.common.domain.service.user.StringValueUniquenessService;
import com.taldezo.iam.common.domain.service.user.StringValueUniquenessServiceImpl;
import com.taldezo.iam.core.misc.impl.authen.AuthenticationMethodFactory;
import com.taldezo.iam.flow.api.domain.model.session.FlowAttributeRepository;
import com.taldezo.iam.flow.api.domain.model.session.FlowSession;
import com.taldezo.iam.flow.infrastructure.step.StepSessionModuleHelper;
import com.taldezo.iam.flow.shared.api.domain.model.validation.UniquenessValidationService;
import com.taldezo.iam.flow.shared.application.configuration.step.email.EmailChangeVerificationStepConfig;
import com.taldezo.iam.flow.shared.application.service.validation.EmailChangeUniquenessValidationService;
import com.taldezo.iam.flow.shared.domain.model.step.email.EmailChangeDescription;
import com.taldezo.iam.flow.shared.domain.model.step.email.EmailVerificationStepSession;
import com.taldezo.iam.flow.shared.domain.model.step.email.EmailVerificationStepSettings;
import com.google.inject.Exposed;
import com.google.inject.Injector;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.Optional;

/**
 * Instantiates services, configurations and components for the email change verification step.
 */
@ModuleForConfig(EmailChangeVerificationStepConfig.class)
public class EmailVerificationAuthStepModule extends PrivateModule {

    @Exposed
    @Provides
    EmailService provideEmailVerificationSender(final EmailChangeVerificationStepConfig config) {
        return config.getEmailService();
    }

    @Exposed
    @Provides
    OneTimePasswordFactory provideOneTimePasswordFactory(final EmailChangeVerificationStepConfig config,
                                                         final TimeProvider timeProvider) {
        // Generator and validity are passed as method references, so the factory reads them from
        // the config when it calls them.
        return new OneTimePasswordFactoryImpl(config::getOtpGenerator,
                                              config::getOtpValidty,
                                              timeProvider);
    }

    @Exposed
    @Provides
    EmailVerificationStepSettings provideEmailVerificationStepSettings(
            final EmailChangeVerificationStepConfig config,
            final PluginConfigToLogic toLogic) {
        // Arguments are positional: the email provider plugin converted to logic, the
        // failed-attempt limit, OTP case sensitivity, the email item's stealth mode flag and the
        // send-as-HTML flag.
        return new EmailVerificationStepSettings(
                toLogic.getLogic(config.getEmailProvider()),
                config.getMaxFailedAttempts(),
                config.isOtpCaseSensitive(),
                config.getEmailItem().isEnableStealthMode(),
                config.isSendAsHtml());
    }

    @Provides
    EmailChangeDescription provideChangeDescription(FlowAttributeRepository attributes) {
        // The description must already be stored as a flow attribute; when it is missing,
        // injecting anything that needs it fails with FailureException.
        Optional<EmailChangeDescription> attribute = attributes.tryGetAttribute(EmailChangeDescription.class);
        return attribute.orElseThrow(() -> new FailureException("No email change description available"));
    }

    /**
     * Provides validation instance, either a disabled one or a real one.
     *
     * @param config   {@link EmailChangeVerificationStepConfig}
     * @param injector {@link Injector} to be able to retrieve existing instances for dependency injection
     */
    @Exposed
    @Provides
    UniquenessValidationService provideValidationService(
            final EmailChangeVerificationStepConfig config,
            final Injector injector) {
        // When the email item does not need stealth uniqueness validation, a lambda returns valid
        // for every user and validation mode, so no uniqueness lookup happens.
        if (!config.getEmailItem().isStealthUniquenessValidationNecessary()) {
            return (user, validationMode) -> ValidationResult.valid();
        } else {
            // Fetched through the injector rather than taken as a parameter, so the real service
            // is only built when validation is needed. It is created by this private module's
            // injector and can use its bindings.
            return injector.getInstance(EmailChangeUniquenessValidationService.class);
        }
    }

    @Exposed
    @Provides
    EmailChangeUniquenessValidationService.EmailChangeUniquenessValidationServiceSettings provideValidationServiceSettings(
            EmailChangeVerificationStepConfig config) {
        // Settings for the real uniqueness service carry only the email item's key.
        return new EmailChangeUniquenessValidationService.EmailChangeUniquenessValidationServiceSettings(
                config.getEmailItem().getKey());
    }

    @Exposed
    @Provides
    EmailVerificationStepSession provideEmailVerificationStepSession(final FlowSession flowSession) {
        return StepSessionModuleHelper.retrieveStepSession(flowSession, EmailVerificationStepSession.class);
    }

    @Exposed
    @Provides
    Optional<AuthenticationMethod> provideAuthenticationMethod(final EmailChangeVerificationStepConfig config) {
        // Always a present Optional, resolved from the configured method ID on each injection.
        return Optional.of(AuthenticationMethodFactory.authMethodFor(config.getAuthenticationMethodId()));
    }

    @Exposed
    @Provides
    Optional<StringMasking> provideEmailMasking(final EmailChangeVerificationStepConfig config,
                                                final PluginConfigToLogic toLogic) {
        // Empty when no masking settings are configured; otherwise they are converted to masking
        // logic.
        return config.getMaskingSettings()
                .map(toLogic::getLogic);
    }

    @Override
    protected void configure() {
        // Binds the uniqueness service interface to its implementation and exposes it. That makes
        // it available both to the validation service created above and to the parent injector.
        bind(StringValueUniquenessService.class).to(StringValueUniquenessServiceImpl.class);
        expose(StringValueUniquenessService.class);
    }
}
