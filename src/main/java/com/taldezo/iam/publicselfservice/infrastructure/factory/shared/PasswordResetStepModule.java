/*
 * Exposes to the password-reset step a UserPasswordPolicy and that step's session. The policy
 * checks each new password against the reset-by-user rules of the policy held in
 * PasswordResetStepConfig.
 */
package com.taldezo.iam.publicselfservice.infrastructure.factory.shared;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.common.domain.model.password.policy.PasswordPolicyAdapter;
import com.taldezo.iam.common.domain.model.password.policy.UserPasswordPolicy;
import com.taldezo.iam.flow.api.domain.model.session.FlowSession;
import com.taldezo.iam.flow.infrastructure.step.StepSessionModuleHelper;
import com.taldezo.iam.publicselfservice.application.configuration.steps.PasswordResetStepConfig;
import com.taldezo.iam.publicselfservice.domain.model.flow.session.PublicSelfServiceSetPasswordStepSession;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

@ModuleForConfig(PasswordResetStepConfig.class)
public class PasswordResetStepModule extends PrivateModule {

    @Exposed
    @Provides
    UserPasswordPolicy provideUserPasswordPolicy(PasswordResetStepConfig config) {
        // The lambda calls config.getPasswordPolicy() on every validation, not once at provision
        // time. It unwraps the password to its raw value and forwards the hash function and user
        // along with it.
        return new PasswordPolicyAdapter(
                arguments -> config.getPasswordPolicy()
                        .validatePasswordOnResetByUser(
                                arguments.getPassword().getValue(),
                                arguments.getHashFunction(),
                                arguments.getUser()));
    }

    @Exposed
    @Provides
    PublicSelfServiceSetPasswordStepSession provideStepSession(FlowSession flowSession) {
        return StepSessionModuleHelper.retrieveStepSession(flowSession, PublicSelfServiceSetPasswordStepSession.class);
    }

    @Override
    protected void configure() {
        // Nothing to do
    }
}
