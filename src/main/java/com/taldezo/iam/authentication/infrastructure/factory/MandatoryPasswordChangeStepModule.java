/*
 * Wires the mandatory password change step from MandatoryPasswordChangeStepConfig in a private
 * Guice module. The step session, password policy, change settings and PasswordChangeService are
 * exposed to the enclosing injector. The password repository stays private, so only bindings
 * inside this module can inject it. Every provider except the session one reads from the injected
 * config, which the enclosing injector must therefore supply.
 */
package com.taldezo.iam.authentication.infrastructure.factory;

import com.taldezo.iam.authentication.application.configuration.password.MandatoryPasswordChangeStepConfig;
import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.common.api.domain.model.e2ee.E2eEncryptionSession;
import com.taldezo.iam.common.domain.model.password.policy.PasswordPolicyAdapter;
import com.taldezo.iam.common.domain.model.password.policy.UserPasswordPolicy;
import com.taldezo.iam.common.domain.model.password.repository.UserPasswordRepository;
import com.taldezo.iam.core.misc.impl.authen.AuthenticationMethodFactory;
import com.taldezo.iam.flow.api.domain.model.session.FlowSession;
import com.taldezo.iam.flow.infrastructure.step.StepSessionModuleHelper;
import com.taldezo.iam.flow.shared.domain.model.password.PasswordChangeSettings;
import com.taldezo.iam.flow.shared.domain.model.password.PasswordChangeStep;
import com.taldezo.iam.flow.shared.domain.model.password.PasswordChangeStepSession;
import com.taldezo.iam.flow.shared.domain.service.password.PasswordChangeService;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.Optional;

@ModuleForConfig(MandatoryPasswordChangeStepConfig.class)
public final class MandatoryPasswordChangeStepModule extends PrivateModule {

    /**
     * Finds this step's own session object in the current FlowSession through
     * StepSessionModuleHelper, typed as PasswordChangeStepSession.
     */
    @Exposed
    @Provides
    PasswordChangeStepSession providePasswordChangeSession(FlowSession flowSession) {
        return StepSessionModuleHelper.retrieveStepSession(flowSession, PasswordChangeStepSession.class);
    }

    /**
     * Not exposed: the repository resolved from the configured plugin is visible only to bindings
     * inside this private module.
     */
    @Provides
    UserPasswordRepository provideUserPasswordRepository(MandatoryPasswordChangeStepConfig config,
            PluginConfigToLogic toLogic) {
        return toLogic.getLogic(config.getPasswordRepository());
    }

    @Exposed
    @Provides
    UserPasswordPolicy provideUserPasswordPolicy(MandatoryPasswordChangeStepConfig config) {
        // Adapts the configured policy's mandatory-change check to the UserPasswordPolicy
        // interface by forwarding the new password value, old password value, hash function and
        // user. The old password is read with Optional.get, so the check requires one and throws
        // NoSuchElementException when the arguments carry none.
        return new PasswordPolicyAdapter(arguments -> config.getPasswordPolicy()
                .validatePasswordOnMandatoryChange(arguments.getPassword().getValue(),
                        arguments.getOldPassword().get().getValue(),
                        arguments.getHashFunction(),
                        arguments.getUser()));
    }

    @Exposed
    @Provides
    PasswordChangeSettings providePasswordChangeSettings(MandatoryPasswordChangeStepConfig config) {
        // Attempts, the old-password requirement, the attribute name, the authentication method
        // and the red flag come from the config. The e2e use case, step action and description are
        // fixed to mandatory-change values. Optional.of makes the red flag always present, and a
        // null from toRedFlag would throw NullPointerException.
        return PasswordChangeSettings.builder()
                .oldPasswordAttempts(config.getOldPasswordAttempts())
                .oldPasswordRequired(config.isOldPasswordRequired())
                .passwordAttributeName(config.getPasswordAttributeName())
                .authenticationMethod(AuthenticationMethodFactory.authMethodFor(config.getAuthenticationMethodId()))
                .redFlag(Optional.of(config.getRedFlag().toRedFlag()))
                .e2eEncryptionUseCase(E2eEncryptionSession.E2eEncryptionUseCase.MANDATORY_PASSWORD_CHANGE)
                .stepAction(PasswordChangeStep.MandatoryPasswordChangeStepActions.MANDATORY_PASSWORD_CHANGE)
                .description("Mandatory Password Change Step")
                .build();
    }

    @Override
    protected void configure() {
        // Untargeted binding: Guice builds PasswordChangeService inside this private environment,
        // so its dependencies can resolve against the private bindings above. The expose call then
        // publishes it to the parent injector.
        bind(PasswordChangeService.class);
        expose(PasswordChangeService.class);
    }

}
