/*
 * Passes when the authentication method on the current principal's user equals the method
 * configured for this condition, compared case-sensitively.
 */
package com.taldezo.iam.flow.shared.domain.model.condition;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.domain.model.principal.UserPrincipal;
import com.taldezo.iam.flow.api.domain.model.step.FlowCondition;
import com.taldezo.iam.flow.shared.application.configuration.condition.AuthMethodBasedConditionConfig;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import org.apache.commons.lang3.Strings;

@LogicForConfig(AuthMethodBasedConditionConfig.class)
public class AuthMethodBasedCondition implements FlowCondition {

	private final AuthMethodBasedConditionConfig config;
	private final Provider<UserPrincipal> principal;

	@Inject
	public AuthMethodBasedCondition(AuthMethodBasedConditionConfig config, Provider<UserPrincipal> principal) {
		this.config = config;
		this.principal = principal;
	}

	@Override
	public boolean isFulfilled() {
		String userAuthMethod = principal.get().user().getAuthMethod();
		// The comparison is case-sensitive and null-safe: two null values count as equal and
		// satisfy the condition, while a single null does not.
		return Strings.CS.equals(userAuthMethod, config.getAuthMethod());
	}

	@Override
	public String displayName() {
		// The label embeds the configured method in quotes, so each configured instance is
		// distinguishable.
		return "Has Auth Method " + LogUtil.quote(config.getAuthMethod());
	}
}
