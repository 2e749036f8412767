/*
 * Assembles a username/password step that reads credentials through HTTP Basic authentication,
 * driven by HttpBasicAuthenticationStepConfig. Config values become small exposed bindings:
 * authentication method, red flag, password attribute name and charset. The error and action
 * constants and a PASSWORD-factor result factory are exposed too. Private bindings feed only code
 * inside this module: the auth settings, the password repository and the step session typed as
 * E2eEncryptionStepSession. configure binds four interfaces to their implementations and exposes
 * each. The implementations are created inside the module, so they can inject the private bindings
 * while outside code sees only the interfaces.
 */
package com.taldezo.iam.authentication.infrastructure.factory;

import com.taldezo.iam.authentication.api.domain.model.password.UsernamePasswordAuthenticationStep;
import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationStepResultFactory;
import com.taldezo.iam.authentication.application.configuration.password.HttpBasicAuthenticationStepConfig;
import com.taldezo.iam.authentication.domain.model.password.BasicAuthExtractor;
import com.taldezo.iam.authentication.domain.model.password.PasswordAttributeName;
import com.taldezo.iam.authentication.domain.model.password.UsernamePasswordAuthenticationStepImpl;
import com.taldezo.iam.authentication.domain.model.password.UsernamePasswordAuthenticationStepSession;
import com.taldezo.iam.authentication.domain.service.password.PasswordAuthenticationStepResultFactory;
import com.taldezo.iam.authentication.domain.service.password.PasswordAuthenticationStepResultFactoryImpl;
import com.taldezo.iam.authentication.infrastructure.service.basicauth.BasicAuthExtractorImpl;
import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.common.api.domain.model.authmethod.AuthenticationMethod;
import com.taldezo.iam.common.domain.model.password.repository.UserPasswordRepository;
import com.taldezo.iam.common.domain.service.password.UsernamePasswordAuthenticationService;
import com.taldezo.iam.common.domain.service.password.UsernamePasswordAuthenticationServiceImpl;
import com.taldezo.iam.core.domain.model.authentication.factor.KnownAuthenticationFactor;
import com.taldezo.iam.core.misc.impl.authen.AuthenticationMethodFactory;
import com.taldezo.iam.flow.api.application.configuration.redflag.RedFlagConfig;
import com.taldezo.iam.flow.api.domain.model.redflag.RedFlag;
import com.taldezo.iam.flow.api.domain.model.session.FlowSession;
import com.taldezo.iam.flow.api.domain.model.step.StepAction;
import com.taldezo.iam.flow.api.domain.model.step.StepError;
import com.taldezo.iam.flow.infrastructure.step.StepSessionModuleHelper;
import com.taldezo.iam.flow.shared.api.domain.model.e2ee.E2eEncryptionStepSession;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.nio.charset.Charset;
import java.util.Optional;

/** Provides classes needed by username/password authentication step using BasicAuth. */
@ModuleForConfig(HttpBasicAuthenticationStepConfig.class)
public final class BasicAuthStepModule extends PrivateModule {

    /**
     * Resolves the configured method id into the AuthenticationMethod reported for this step.
     */
    @Exposed
    @Provides
    AuthenticationMethod provideAuthenticationMethod(HttpBasicAuthenticationStepConfig config) {
        return AuthenticationMethodFactory.authMethodFor(config.getAuthenticationMethodId());
    }

    /**
     * Only the login policy is copied from config into the settings. The binding stays private to
     * this module.
     */
    @Provides
    UsernamePasswordAuthenticationServiceImpl.UsernamePasswordAuthSettings provideUsernamePasswordAuthSettings(
            HttpBasicAuthenticationStepConfig config) {

        return UsernamePasswordAuthenticationServiceImpl.UsernamePasswordAuthSettings.builder() //
                .policyToCheckOnLogin(config.getPolicyToCheckOnLogin()) //
                .build();
    }

    /**
     * Empty when no password-change red flag is configured; otherwise the config is converted with
     * RedFlagConfig::toRedFlag.
     */
    @Exposed
    @Provides
    Optional<RedFlag> provideRedFlag(HttpBasicAuthenticationStepConfig config) {
        return config.getPasswordChangeRedFlag().map(RedFlagConfig::toRedFlag);
    }

    /**
     * Passed through unchanged; empty when the config sets no attribute name.
     */
    @Exposed
    @Provides
    Optional<PasswordAttributeName> providePasswordAttributeName(HttpBasicAuthenticationStepConfig config) {
        return config.getPasswordAttributeName();
    }

    /**
     * Binds the plain Charset key to the configured value, so every Charset injection point that
     * sees this module receives it.
     */
    @Exposed
    @Provides
    Charset provideCharSet(HttpBasicAuthenticationStepConfig config) {
        return config.getCharset();
    }

    /**
     * Retrieves the step session by its concrete UsernamePasswordAuthenticationStepSession class
     * but offers it under the E2eEncryptionStepSession type. It is not exposed.
     */
    @Provides
    E2eEncryptionStepSession provideStepSession(FlowSession flowSession) {
        return StepSessionModuleHelper.retrieveStepSession(flowSession, UsernamePasswordAuthenticationStepSession.class);
    }

    /**
     * Resolves the configured repository plugin through PluginConfigToLogic. The result is private
     * to this module.
     */
    @Provides
    UserPasswordRepository provideUserPasswordRepository(HttpBasicAuthenticationStepConfig config,
            PluginConfigToLogic toLogic) {
        return toLogic.getLogic(config.getPasswordRepository());
    }

    /**
     * Fixed error constant exposed for this step: wrong username or password.
     */
    @Exposed
    @Provides
    StepError provideStepError() {
        return UsernamePasswordAuthenticationStep.UsernamePasswordStepErrors.USERNAME_PASSWORD_WRONG;
    }

    /**
     * Fixed action constant: a password is required.
     */
    @Exposed
    @Provides
    StepAction provideStepAction() {
        return UsernamePasswordAuthenticationStep.UsernamePasswordStepActions.PASSWORD_REQUIRED;
    }

    /**
     * Result factory bound to the PASSWORD authentication factor.
     */
    @Exposed
    @Provides
    AuthenticationStepResultFactory provideAuthenticationStepResultFactory() {
        return AuthenticationStepResultFactory.forFactor(KnownAuthenticationFactor.PASSWORD);
    }

    @Override
    protected void configure() {
        // Each bind/expose pair keeps the implementation class hidden while publishing the
        // interface.
        bind(BasicAuthExtractor.class).to(BasicAuthExtractorImpl.class);
        expose(BasicAuthExtractor.class);

        bind(UsernamePasswordAuthenticationService.class).to(UsernamePasswordAuthenticationServiceImpl.class);
        expose(UsernamePasswordAuthenticationService.class);

        bind(UsernamePasswordAuthenticationStep.class).to(UsernamePasswordAuthenticationStepImpl.class);
        expose(UsernamePasswordAuthenticationStep.class);

        bind(PasswordAuthenticationStepResultFactory.class).to(PasswordAuthenticationStepResultFactoryImpl.class);
        expose(PasswordAuthenticationStepResultFactory.class);
    }
}
