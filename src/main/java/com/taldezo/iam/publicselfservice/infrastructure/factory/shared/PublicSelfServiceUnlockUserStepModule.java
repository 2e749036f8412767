/*
 * For each PublicSelfServiceUnlockUserStepConfig, builds the exposed Lockable used to unlock the
 * current user, combining the step config, the public self-service settings, the user principal
 * and the signing logger.
 */
package com.taldezo.iam.publicselfservice.infrastructure.factory.shared;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.common.api.domain.model.authmethod.AuthenticationMethod;
import com.taldezo.iam.common.domain.model.principal.UserPrincipal;
import com.taldezo.iam.common.domain.model.user.Lockable;
import com.taldezo.iam.core.misc.impl.authen.AuthenticationMethodFactory;
import com.taldezo.iam.log.api.signing.SigningLogger;
import com.taldezo.iam.publicselfservice.application.configuration.flow.PublicSelfServiceSettings;
import com.taldezo.iam.publicselfservice.application.configuration.steps.PublicSelfServiceUnlockUserStepConfig;
import com.taldezo.iam.publicselfservice.domain.model.user.PublicSelfServiceLockable;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.List;

@ModuleForConfig(PublicSelfServiceUnlockUserStepConfig.class)
public class PublicSelfServiceUnlockUserStepModule extends PrivateModule {

	@Exposed
	@Provides
	Lockable provideLockable(PublicSelfServiceUnlockUserStepConfig config,
		PublicSelfServiceSettings publicSelfServiceSettings, UserPrincipal userPrincipal, SigningLogger signingLogger) {
		// The second argument is only whether a maximum number of unlocks is configured, not the
		// number itself: a limit of 3 and a limit of 1 both pass true, and an absent limit passes
		// false.
		return new PublicSelfServiceLockable(config.isResetFailedLoginsForHtmlLoginapp(),
				publicSelfServiceSettings.getMaxNumberUnlocks().isPresent(),
				toAuthenticationMethods(config.getFailedAttemptsCountersToReset()), userPrincipal.user(), signingLogger);
	}

	private List<AuthenticationMethod> toAuthenticationMethods(List<String> authMethodIds) {
		// Maps each ID in list order; an empty list yields an empty, unmodifiable list.
		return authMethodIds.stream().map(AuthenticationMethodFactory::authMethodFor).toList();
	}

	@Override
	protected void configure() {}
}
