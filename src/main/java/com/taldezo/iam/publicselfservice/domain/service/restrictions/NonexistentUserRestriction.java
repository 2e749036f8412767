/*
 * Works the opposite way to the other restrictions in this package: it passes when the principal
 * names an existing user and reports USER_NOT_FOUND otherwise. The other restrictions return no
 * violation for an unknown user, so this is the one that can refuse that case. Its feedback is set
 * by the config flag.
 */
package com.taldezo.iam.publicselfservice.domain.service.restrictions;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.domain.model.principal.UserPrincipal;
import com.taldezo.iam.publicselfservice.api.domain.model.PublicSelfServiceRestriction;
import com.taldezo.iam.publicselfservice.application.configuration.restrictions.NonexistentUserRestrictionConfig;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;

@LogicForConfig(NonexistentUserRestrictionConfig.class)
public class NonexistentUserRestriction implements PublicSelfServiceRestriction {

	private final Provider<NonexistentUserRestrictionConfig> config;
	private final Provider<UserPrincipal> userPrincipal;

	@Inject
	public NonexistentUserRestriction(Provider<NonexistentUserRestrictionConfig> config,
			Provider<UserPrincipal> userPrincipal) {
		this.config = config;
		this.userPrincipal = userPrincipal;
	}

	@Override
	public Optional<RestrictionViolation> getViolation() {
		if (userPrincipal.get().exists()) {
			return Optional.empty();
		}
		// The config provider is read only when the user is missing.
		return Optional.of(new RestrictionViolation(NonexistentUserRestrictionCode.USER_NOT_FOUND, config.get().isEnableFeedback()));
	}

	public enum NonexistentUserRestrictionCode implements ViolationCode {

		USER_NOT_FOUND;
	}
}
