/*
 * Flow condition that offers skipping a migration. It takes the longest hint period among the
 * configured options whose conditions target a method the user may migrate to. It then requires
 * the user to be inside that window and still before the migration date.
 */
package com.taldezo.iam.authentication.domain.model.migration.condition;

import com.taldezo.iam.authentication.application.configuration.migration.condition.NextAuthMethodBasedMigrationConditionConfig;
import com.taldezo.iam.authentication.application.configuration.migration.condition.SkipMigrationConditionConfig;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.common.domain.model.principal.UserPrincipal;
import com.taldezo.iam.flow.api.application.configuration.selection.CommonSelectionOptionConfig;
import com.taldezo.iam.flow.api.domain.model.step.FlowCondition;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.time.Duration;
import java.util.Date;
import java.util.Optional;

/**
 * Fulfilled if the user is within a migration hint period and not yet forced to migrate.
 */
@LogicForConfig(SkipMigrationConditionConfig.class)
public class SkipMigrationCondition implements FlowCondition {

	private final Provider<UserPrincipal> principal;
	private final SkipMigrationConditionConfig config;

	@Inject
	public SkipMigrationCondition(SkipMigrationConditionConfig config, Provider<UserPrincipal> principal) {
		this.principal = principal;
		this.config = config;
	}

	@Override
	public boolean isFulfilled() {
		PersistentUser user = principal.get().user();
		Optional<Duration> maxHintPeriod = getMaxHintPeriod(user);
		if (maxHintPeriod.isEmpty()) {
			// No option targets any of the user's next methods, so there is nothing to skip.
			return false;
		}
		// Being within the hint period alone is not enough: once migration is forced, skipping is
		// refused.
		return HintPeriodHelper.isUserWithinMigrationHintPeriod(user, maxHintPeriod.get())
				&& !isUserForcedToMigrate(user);
	}

	/**
	 * find the maximum hint period that is user specific and return it
	 *
	 * @return
	 * 		maximum hint period duration
	 */
	private Optional<Duration> getMaxHintPeriod(PersistentUser user) {
		// Only options whose condition is a NextAuthMethodBasedMigrationConditionConfig count.
		// E.g. matching periods of 7 and 30 days give 30, so skipping opens as early as the widest
		// window.
		return config.getOptions().stream()
				.map(CommonSelectionOptionConfig::getCondition)
				.filter(NextAuthMethodBasedMigrationConditionConfig.class::isInstance)
				.map(NextAuthMethodBasedMigrationConditionConfig.class::cast)
				.filter(x -> user.getMultipleNextAuthMethods().contains(x.getTargetAuthMethod()))
				.map(NextAuthMethodBasedMigrationConditionConfig::getHintPeriodDuration)
				.max(Duration::compareTo);
	}

	private boolean isUserForcedToMigrate(PersistentUser user) {
		// A null migration date never forces migration. Otherwise migration is forced once the
		// current time is past that date.
		return (user.getAuthMigrationDate() != null && new Date().after(user.getAuthMigrationDate()));
	}

	@Override
	public String displayName() {
		return "Skip Migration Possible";
	}
}
