/*
 * Flow condition that holds when the current flow session has raised the red flag named in its
 * configuration. The session comes through a Provider, so each check reads the session current at
 * call time instead of one fixed at construction.
 */
package com.taldezo.iam.oauth2.domain.model.accountlinking;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.flow.api.domain.model.session.FlowSession;
import com.taldezo.iam.flow.api.domain.model.step.FlowCondition;
import com.taldezo.iam.oauth2.application.configuration.accountlinking.AccountLinkingRequiredConditionConfig;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

@LogicForConfig(AccountLinkingRequiredConditionConfig.class)
public class AccountLinkingRequiredCondition implements FlowCondition {

	private final Provider<FlowSession> flowSession;
	private final AccountLinkingRequiredConditionConfig config;

	@Inject
	public AccountLinkingRequiredCondition(Provider<FlowSession> flowSession, AccountLinkingRequiredConditionConfig config) {
		this.flowSession = flowSession;
		this.config = config;
	}

	@Override
	public boolean isFulfilled() {
		// The configured flag is converted with toRedFlag() and then looked up among the session's
		// red flags. If that flag is not raised, the result is false.
		return flowSession.get().getRedFlags().contains(config.getRedFlag().toRedFlag());
	}

	/**
	 * Label naming the configured red flag, quoted by LogUtil.
	 */
	public String displayName() {
		return "Has Red Flag " + LogUtil.quote(config.getRedFlag().getName());
	}
}
