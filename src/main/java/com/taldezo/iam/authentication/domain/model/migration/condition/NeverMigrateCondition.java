package com.taldezo.iam.authentication.domain.model.migration.condition;

import com.taldezo.iam.authentication.application.configuration.migration.condition.NeverMigrateConditionConfig;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.common.domain.model.principal.UserPrincipal;
import com.taldezo.iam.flow.api.domain.model.step.FlowCondition;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.Optional;

/**
 * Fulfilled if the user may choose to never migrate the authentication method.
 */
@LogicForConfig(NeverMigrateConditionConfig.class)
public class NeverMigrateCondition implements FlowCondition {

	private final NeverMigrateConditionConfig config;
	private final Provider<UserPrincipal> principal;

	@Inject
	public NeverMigrateCondition(NeverMigrateConditionConfig config, Provider<UserPrincipal> principal) {
		this.config = config;
		this.principal = principal;
	}

	@Override
	public boolean isFulfilled() {
		PersistentUser user = principal.get().user();
		Date migrationDate = user.getAuthMigrationDate();
		if (migrationDate == null) { // never migrate is default since migration date is not defined
			return true;
		}
		// Once a migration date is set, both the config flag and the period check must pass. With
		// the flag off, such users can never opt out.
		return (config.isNeverMigratePossibleWithToDate() && isWithinOrAfterNeverMigratePeriod(migrationDate));
	}

	/**
	 * True from the period start onwards with no upper bound, so it stays true after the migration
	 * date itself.
	 */
	private boolean isWithinOrAfterNeverMigratePeriod(Date migrationDate) {
		Optional<Duration> duration = config.getNeverMigratePeriodDuration();
		if (duration.isEmpty()) {
			return true; // no duration set
		}
		// Example: a migration on day 40 with a 5-day duration gives true strictly after day 35.
		Instant neverMigratePeriodStart = migrationDate.toInstant().minus(duration.get());
		// if we have passed the never migrate period start instant then we can stay
		return Instant.now().isAfter(neverMigratePeriodStart);
	}

	@Override
	public String displayName() {
		return "Never Migrate Possible";
	}
}
