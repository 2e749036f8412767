/*
 * Passes when the Cronto handler taken from the config returns an account for the current
 * principal's user id.
 */
package com.taldezo.iam.flow.shared.domain.model.condition;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.common.domain.model.user.PrincipalInfo;
import com.taldezo.iam.core.misc.cronto.CrontoHandler;
import com.taldezo.iam.flow.api.domain.model.step.FlowCondition;
import com.taldezo.iam.flow.shared.application.configuration.condition.CrontoAccountConditionConfig;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

/**
 * Entry condition that tests if the user has a registered Cronto device/account.
 */
@LogicForConfig(CrontoAccountConditionConfig.class)
public final class CrontoAccountCondition implements FlowCondition {

	private final Provider<PrincipalInfo> user;
	private final CrontoHandler crontoHandler;

	@Inject
	public CrontoAccountCondition(Provider<PrincipalInfo> user, CrontoAccountConditionConfig config) {
		this.user = user;
		// The handler is taken from the config once at construction, while the principal is
		// resolved on each evaluation.
		this.crontoHandler = config.getCrontoHandler();
	}

	@Override
	public boolean isFulfilled() {
		// orElseThrow throws NoSuchElementException when the principal has no known identity, so
		// this condition must only be evaluated after the user has been identified.
		UserId userId = user.get().getKnownIdentity().orElseThrow().id();
		return crontoHandler.getAccountForUser(userId).isPresent();
	}

	@Override
	public String displayName() {
		return "Has Cronto Account";
	}
}
