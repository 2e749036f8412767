/*
 * Decides whether a flow condition holds by testing the current user's name against the configured
 * regular expression. A user without a name never matches. The user comes from an injected
 * provider on each call, so the result follows whichever user is current when isFulfilled runs.
 */
package com.taldezo.iam.flow.shared.domain.model.condition;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.user.User;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.api.domain.model.step.FlowCondition;
import com.taldezo.iam.flow.shared.application.configuration.condition.UsernameMatchingConditionConfig;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

/**
 * A flow condition that matches the configured pattern against the user's name (user ID).
 */
@LogicForConfig(UsernameMatchingConditionConfig.class)
public class UsernameMatchingCondition implements FlowCondition {
    private static final ELogger LOG = ELoggerFactory.getLogger(UsernameMatchingCondition.class);

    private final UsernameMatchingConditionConfig config;
    private final Provider<User> user;

    @Inject
    public UsernameMatchingCondition(UsernameMatchingConditionConfig config, Provider<User> user) {
        this.config = config;
        this.user = user;
    }

    @Override
    public boolean isFulfilled() {
        // hasName short-circuits, so getName is only read when a name exists. matches() needs the
        // whole name to fit the pattern: pattern "adm.*" accepts "admin" but rejects "sysadmin".
        boolean matches = user.get().hasName() && config.getPattern().matcher(user.get().getName()).matches();
        if (matches) {
            LOG.debug(String.format("The regex %s matched user %s", config.getPattern().toString(), user.get().getName()));
        }
        return matches;
    }

    @Override
    public String displayName() {
        return "User ID Matches " + LogUtil.quote(config.getPattern());
    }
}
