/*
 * Wires the set-password step. It exposes the step's SetPasswordSession, read from the current
 * FlowSession, and a SetPasswordService. Inside the module, the password repository comes from a
 * plugin config and the password policy is an adapter over the configured policy.
 */
package com.taldezo.iam.authentication.infrastructure.factory;

import com.taldezo.iam.authentication.application.configuration.password.SetPasswordStepConfig;
import com.taldezo.iam.authentication.domain.model.password.SetPasswordSession;
import com.taldezo.iam.authentication.domain.service.password.SetPasswordService;
import com.taldezo.iam.authentication.domain.service.password.SetPasswordServiceImpl;
import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.common.domain.model.password.policy.PasswordPolicyAdapter;
import com.taldezo.iam.common.domain.model.password.policy.UserPasswordPolicy;
import com.taldezo.iam.common.domain.model.password.repository.UserPasswordRepository;
import com.taldezo.iam.flow.api.domain.model.session.FlowSession;
import com.taldezo.iam.flow.infrastructure.step.StepSessionModuleHelper;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

@ModuleForConfig(SetPasswordStepConfig.class)
public final class SetPasswordStepModule extends PrivateModule {

	@Exposed
	@Provides
	SetPasswordSession provideSetPasswordSession(FlowSession flowSession) {
		// A new lookup is done for each injection, so the step session always comes from the
		// FlowSession currently bound.
		return StepSessionModuleHelper.retrieveStepSession(flowSession, SetPasswordSession.class);
	}

	@Provides
	UserPasswordRepository provideUserPasswordRepository(SetPasswordStepConfig config, PluginConfigToLogic toLogic) {
		// The cast throws ClassCastException if the configured plugin's logic is not a
		// UserPasswordRepository.
		return (UserPasswordRepository) (toLogic.getLogic(config.getPasswordRepository()));
	}

	@Provides
	UserPasswordPolicy createPasswordPolicy(SetPasswordStepConfig config) {
		// The policy is read from config on each check, not once when the adapter is built. Each
		// invocation is unpacked into the raw password string, the hash function and the user, and
		// these are validated with the reset-by-user rule.
		return new PasswordPolicyAdapter(invocation -> config.getPolicyToCheckOnSetPassword()
				.validatePasswordOnResetByUser(invocation.getPassword().getValue(), invocation.getHashFunction(),
						invocation.getUser()));
	}

	@Override
	protected void configure() {
		bind(SetPasswordService.class).to(SetPasswordServiceImpl.class);
		expose(SetPasswordService.class);
	}
}
