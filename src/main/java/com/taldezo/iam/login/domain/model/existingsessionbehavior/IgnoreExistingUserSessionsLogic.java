/*
 * Existing-session behaviour that keeps only the inherited bookkeeping: the base class records and
 * clears the user's main WAF session id on login and logout, and this class never terminates a
 * different previous session.
 */
package com.taldezo.iam.login.domain.model.existingsessionbehavior;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.common.domain.model.session.SessionId;
import com.taldezo.iam.login.application.configuration.existingsessionbehavior.IgnoreExistingUserSessionsConfig;
import com.taldezo.iam.login.domain.service.existingsessionbehavior.WafSessionIdRepository;

import jakarta.inject.Inject;

/**
 * Implementation of the {@link IgnoreExistingUserSessionsConfig} plugin.
 */
@LogicForConfig(IgnoreExistingUserSessionsConfig.class)
public class IgnoreExistingUserSessionsLogic extends SingleExistingUserSessionBehaviorLogic {

    /**
     * The SessionId is injected directly rather than through a provider and handed to the base
     * class, which reads its id on each login and logout.
     */
    @Inject
    public IgnoreExistingUserSessionsLogic(WafSessionIdRepository wafSessionIdRepository, SessionId sessionId) {
        super(wafSessionIdRepository, sessionId);
    }

    /**
     * Empty hook: the base class has already overwritten the changed session id, and nothing here
     * terminates the previous WAF session.
     */
    @Override
    protected void performAdditionalActionUponChangedSessionId(UserId username, String persistedSessionId,
            String newSessionId) {
        // nothing to do
    }
}
