/*
 * Wires the username and password authentication step from
 * UsernamePasswordAuthenticationStepConfig. configure binds and exposes the password
 * authentication service and the step result factory. The provider methods turn config values into
 * the authentication method, the login policy settings, an optional password-change red flag and
 * an optional password attribute name. They also fix the step's error, action and factor. The
 * password repository is resolved from a plugin config and kept private, and the step session is
 * pulled from the FlowSession.
 */
package com.taldezo.iam.authentication.infrastructure.factory;

import com.taldezo.iam.authentication.api.domain.model.password.UsernamePasswordAuthenticationStep;
import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationStepResultFactory;
import com.taldezo.iam.authentication.application.configuration.password.UsernamePasswordAuthenticationStepConfig;
import com.taldezo.iam.authentication.domain.model.password.PasswordAttributeName;
import com.taldezo.iam.authentication.domain.model.password.UsernamePasswordAuthenticationStepSession;
import com.taldezo.iam.authentication.domain.service.password.PasswordAuthenticationStepResultFactory;
import com.taldezo.iam.authentication.domain.service.password.PasswordAuthenticationStepResultFactoryImpl;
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

import java.util.Optional;

@ModuleForConfig(UsernamePasswordAuthenticationStepConfig.class)
public final class UsernamePasswordAuthenticationStepModule extends PrivateModule {

    @Override
    protected void configure() {
        bind(UsernamePasswordAuthenticationService.class).to(UsernamePasswordAuthenticationServiceImpl.class);
        expose(UsernamePasswordAuthenticationService.class);
        bind(PasswordAuthenticationStepResultFactory.class).to(PasswordAuthenticationStepResultFactoryImpl.class);
        expose(PasswordAuthenticationStepResultFactory.class);
    }

    @Exposed
    @Provides
    AuthenticationMethod provideAuthenticationMethod(UsernamePasswordAuthenticationStepConfig config) {
        return AuthenticationMethodFactory.authMethodFor(config.getAuthenticationMethodId());
    }

    /**
     * Only the login policy is set on the builder; any other settings keep the builder's defaults.
     */
    @Exposed
    @Provides
    UsernamePasswordAuthenticationServiceImpl.UsernamePasswordAuthSettings provideUsernamePasswordAuthSettings(UsernamePasswordAuthenticationStepConfig config) {
        return UsernamePasswordAuthenticationServiceImpl.UsernamePasswordAuthSettings.builder()
                .policyToCheckOnLogin(config.getPolicyToCheckOnLogin())
                .build();
    }

    /**
     * Exposed under the E2eEncryptionStepSession type, so injectees must ask for that type. This
     * provider does not bind the concrete UsernamePasswordAuthenticationStepSession type.
     */
    @Exposed
    @Provides
    E2eEncryptionStepSession provideStepSession(FlowSession flowSession) {
        return StepSessionModuleHelper.retrieveStepSession(flowSession, UsernamePasswordAuthenticationStepSession.class);
    }

    /**
     * Private to the module. The plugin logic built from the repository config is cast, so a
     * config that yields another kind of logic fails when it is provisioned.
     */
    @Provides
    UserPasswordRepository provideUserPasswordRepository(UsernamePasswordAuthenticationStepConfig config, PluginConfigToLogic toLogic) {
        return (UserPasswordRepository) toLogic.getLogic(config.getPasswordRepository());
    }

    /**
     * Empty when the config has no password-change red flag; otherwise RedFlagConfig.toRedFlag
     * converts the configured flag.
     */
    @Exposed
    @Provides
    Optional<RedFlag> provideRedFlag(UsernamePasswordAuthenticationStepConfig config) {
        return config.getPasswordChangeRedFlag().map(RedFlagConfig::toRedFlag);
    }

    @Exposed
    @Provides
    Optional<PasswordAttributeName> providePasswordAttributeName(UsernamePasswordAuthenticationStepConfig config) {
        return config.getPasswordAttributeName();
    }

    /**
     * StepError and StepAction are bound under their general types, so exactly one error and one
     * action reach the enclosing injector from this module. A second exposed binding of either
     * type in that injector would be a duplicate binding.
     */
    @Exposed
    @Provides
    StepError provideStepError() {
        return UsernamePasswordAuthenticationStep.UsernamePasswordStepErrors.USERNAME_PASSWORD_WRONG;
    }

    @Exposed
    @Provides
    StepAction provideStepAction() {
        return UsernamePasswordAuthenticationStep.UsernamePasswordStepActions.PASSWORD_REQUIRED;
    }

    /**
     * Step results are attributed to the PASSWORD factor.
     */
    @Exposed
    @Provides
    AuthenticationStepResultFactory provideAuthenticationStepResultFactory() {
        return AuthenticationStepResultFactory.forFactor(KnownAuthenticationFactor.PASSWORD);
    }
}
