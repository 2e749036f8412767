/*
 * Flow condition that lets a user migrate to one configured target authentication method. Each
 * check reads the current user from the injected principal provider, requires the target to be
 * among the user's next methods, and requires the user to be inside the configured hint period
 * through HintPeriodHelper.
 */
package com.taldezo.iam.authentication.domain.model.migration.condition;

import com.taldezo.iam.authentication.application.configuration.migration.condition.NextAuthMethodBasedMigrationConditionConfig;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.common.domain.model.principal.UserPrincipal;
import com.taldezo.iam.flow.api.domain.model.step.FlowCondition;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.time.Duration;

/**
 * Checks whether migration to the configured target authentication method is possible for the user.
 */
@LogicForConfig(NextAuthMethodBasedMigrationConditionConfig.class)
public class NextAuthMethodBasedMigrationCondition implements FlowCondition {

	private final Provider<UserPrincipal> principal;
	private final NextAuthMethodBasedMigrationConditionConfig config;

	@Inject
	public NextAuthMethodBasedMigrationCondition(NextAuthMethodBasedMigrationConditionConfig config,
			Provider<UserPrincipal> principal) {
		this.config = config;
		this.principal = principal;
	}

	@Override
	public boolean isFulfilled() {
		PersistentUser user = principal.get().user();
		Duration hintPeriodDuration = config.getHintPeriodDuration();
		return (isNextAuthMethodSupported(user, config.getTargetAuthMethod())
				&& HintPeriodHelper.isUserWithinMigrationHintPeriod(user, hintPeriodDuration));
	}

	private boolean isNextAuthMethodSupported(PersistentUser user, String targetAuthMethod) {
		// When the config forbids migrating to the method already in use, a target equal to the
		// user's current method fails even if it is listed as a next method.
		if (!config.isMigrationToSameAuthMethodAllowed() // factor is already used
				&& targetAuthMethod.equals(user.getAuthMethod())) {
			return false;
		}
		// Membership is an exact string match against the user's list of next methods.
		return user.getMultipleNextAuthMethods().contains(targetAuthMethod);
	}

	@Override
	public String displayName() {
		return "Migration to " + LogUtil.quote(config.getTargetAuthMethod());
	}
}
