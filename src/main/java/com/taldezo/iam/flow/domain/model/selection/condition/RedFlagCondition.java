/*
 * Fulfilled when the current flow session carries the red flag set in the injected
 * RedFlagConditionConfig. The session is obtained through a Provider, so each evaluation reads the
 * session as it is at that moment rather than when the condition was built.
 */
package com.taldezo.iam.flow.domain.model.selection.condition;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.flow.api.domain.model.session.FlowSession;
import com.taldezo.iam.flow.api.domain.model.step.FlowCondition;
import com.taldezo.iam.flow.application.configuration.selection.condition.RedFlagConditionConfig;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

@LogicForConfig(RedFlagConditionConfig.class)
public class RedFlagCondition implements FlowCondition {

    private final Provider<FlowSession> flowSession;
    private final RedFlagConditionConfig config;

    @Inject
    public RedFlagCondition(Provider<FlowSession> flowSession, RedFlagConditionConfig config) {
        this.flowSession = flowSession;
        this.config = config;
    }

    @Override
    public boolean isFulfilled() {
        // The configured flag is converted with toRedFlag so it can be compared against the
        // session's red flags.
        return flowSession.get().getRedFlags().contains(config.getRedFlag().toRedFlag());
    }

    @Override
    public String displayName() {
        // Shows the flag's name quoted by LogUtil, not the converted value that isFulfilled
        // compares.
        return "Has Red Flag " + LogUtil.quote(config.getRedFlag().getName());
    }
}
