/*
 * Reports USER_INVALID when the current principal has a persistent user whose validity check
 * fails, and passes unknown users and valid users. Whether the violation gives feedback comes from
 * the config, which is read through its provider.
 */
package com.taldezo.iam.publicselfservice.domain.service.restrictions;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.common.domain.model.principal.UserPrincipal;
import com.taldezo.iam.publicselfservice.api.domain.model.PublicSelfServiceRestriction;
import com.taldezo.iam.publicselfservice.application.configuration.restrictions.InvalidUserRestrictionConfig;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;

@LogicForConfig(InvalidUserRestrictionConfig.class)
public class InvalidUserRestriction implements PublicSelfServiceRestriction {

	private final Provider<InvalidUserRestrictionConfig> config;
	private final Provider<UserPrincipal> userPrincipal;

	@Inject
	public InvalidUserRestriction(Provider<InvalidUserRestrictionConfig> config,
			Provider<UserPrincipal> userPrincipal) {
		this.config = config;
		this.userPrincipal = userPrincipal;
	}

	@Override
	public Optional<RestrictionViolation> getViolation() {
		// Unknown users are left to other restrictions, and user() is called only after this
		// guard.
		if (!userPrincipal.get().exists()) {
			return Optional.empty();
		}

		PersistentUser user = userPrincipal.get().user();
		if (!user.getUserValidity().isValid()) {
			// The config is read only when a violation is actually built.
			return Optional.of(new RestrictionViolation(InvalidUserRestrictionCode.USER_INVALID, config.get().isEnableFeedback()));
		}
		return Optional.empty();
	}

	public enum InvalidUserRestrictionCode implements ViolationCode {

		USER_INVALID;
	}
}
