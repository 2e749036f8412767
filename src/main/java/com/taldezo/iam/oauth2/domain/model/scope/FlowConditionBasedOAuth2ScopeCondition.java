/*
 * Scope condition that allows a scope when its whole name matches an injected regular expression
 * and an injected flow condition currently holds.
 */
package com.taldezo.iam.oauth2.domain.model.scope;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.flow.api.domain.model.step.FlowCondition;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2Scope;
import com.taldezo.iam.oauth2.api.domain.model.provider.scope.OAuth2ScopeCondition;
import com.taldezo.iam.oauth2.application.configuration.scope.FlowConditionBasedOAuth2ScopeConditionConfig;

import jakarta.inject.Inject;

import java.util.regex.Pattern;

@LogicForConfig(FlowConditionBasedOAuth2ScopeConditionConfig.class)
public final class FlowConditionBasedOAuth2ScopeCondition implements OAuth2ScopeCondition {

    private final Pattern scopeMatcher;
    private final FlowCondition condition;

    @Inject
    public FlowConditionBasedOAuth2ScopeCondition(Pattern scopeMatcher, FlowCondition condition) {
        this.scopeMatcher = scopeMatcher;
        this.condition = condition;
    }


    @Override
    public boolean isAllowed(OAuth2Scope scope) {
        // Because of short-circuit evaluation, the flow condition is checked only for matching
        // scopes, so a non-matching scope is refused without consulting it.
        return matches(scope) && condition.isFulfilled();
    }

    private boolean matches(OAuth2Scope scope) {
        // The whole name must match: pattern "read.*" accepts "read:user" but rejects "user:read".
        return scopeMatcher.matcher(scope.name()).matches();
    }

}
