/*
 * Wires a voluntary password change step from its VoluntaryPasswordChangeStepConfig. The config
 * supplies the password repository, the policy check and fixed PasswordChangeSettings. The step
 * session is taken from the current FlowSession. PasswordChangeService is built inside this
 * private module, so it can inject the repository, which is not exposed. The policy, settings,
 * session and service are the exposed results.
 */
package com.taldezo.iam.authentication.infrastructure.factory;

import com.taldezo.iam.authentication.application.configuration.password.VoluntaryPasswordChangeStepConfig;
import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.common.api.domain.model.e2ee.E2eEncryptionSession;
import com.taldezo.iam.common.domain.model.password.policy.PasswordPolicyAdapter;
import com.taldezo.iam.common.domain.model.password.policy.PolicyCheckArguments;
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

/** Provides classes needed by password change operation. */
@ModuleForConfig(VoluntaryPasswordChangeStepConfig.class)
public final class AuthenticationVoluntaryPasswordChangeStepModule extends PrivateModule {

    /** Provider for the {@link PasswordChangeStepSession}. */
    @Exposed
    @Provides
    PasswordChangeStepSession providePasswordChangeSession(FlowSession flowSession) {
        // Gives this step its own typed session, taken from the shared flow session.
        return StepSessionModuleHelper.retrieveStepSession(flowSession, PasswordChangeStepSession.class);
    }

    /**
     * Resolves the configured repository plugin into its logic. The binding is not exposed, so
     * only bindings inside this module, such as PasswordChangeService, can inject it.
     */
    @Provides
    UserPasswordRepository provideUserPasswordRepository(VoluntaryPasswordChangeStepConfig config,
            PluginConfigToLogic toLogic) {
        return toLogic.getLogic(config.getPasswordRepository());
    }

    @Exposed
    @Provides
    UserPasswordPolicy createUserPasswordPolicy(VoluntaryPasswordChangeStepConfig config) {

        // Adapts each policy check to the config's voluntary-change validation, passing the new
        // password value, old password value, hash function and user. config.getPasswordPolicy()
        // is read on every check, not once at provision. If the arguments carry no old password,
        // orElseThrow throws NoSuchElementException.
        return new PasswordPolicyAdapter(
                (PolicyCheckArguments policyCheckArguments) -> config.getPasswordPolicy()
                        .validatePasswordOnVoluntaryChange(policyCheckArguments.getPassword().getValue(),
                                policyCheckArguments.getOldPassword().orElseThrow().getValue(),
                                policyCheckArguments.getHashFunction(), policyCheckArguments.getUser()));
    }

    @Exposed
    @Provides
    PasswordChangeSettings providePasswordChangeSettings(VoluntaryPasswordChangeStepConfig config) {

        // Most values come from config. The red flag is always empty, and the e2e use case, step
        // action and description are fixed for the voluntary variant. The method id is resolved to
        // an AuthenticationMethod through AuthenticationMethodFactory.
        return PasswordChangeSettings.builder() //
                .oldPasswordAttempts(config.getOldPasswordAttempts()) //
                .oldPasswordRequired(config.isOldPasswordRequired()) //
                .passwordAttributeName(config.getPasswordAttributeName()) //
                .authenticationMethod(AuthenticationMethodFactory.authMethodFor(config.getAuthenticationMethodId())) //
                .redFlag(Optional.empty()) //
                .e2eEncryptionUseCase(E2eEncryptionSession.E2eEncryptionUseCase.VOLUNTARY_PASSWORD_CHANGE) //
                .stepAction(PasswordChangeStep.VoluntaryPasswordChangeStepActions.PASSWORD_CHANGE_REQUIRED) //
                .description("Voluntary Password Change Step") //
                .build();
    }

    @Override
    protected void configure() {
        // An untargeted binding: Guice builds PasswordChangeService itself within this private
        // module, where the private repository binding is visible. The expose call then makes it
        // injectable from outside.
        bind(PasswordChangeService.class);
        expose(PasswordChangeService.class);
    }
}
