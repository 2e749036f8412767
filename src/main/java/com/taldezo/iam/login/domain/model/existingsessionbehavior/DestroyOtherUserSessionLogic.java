package com.taldezo.iam.login.domain.model.existingsessionbehavior;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.common.domain.model.session.SessionId;
import com.taldezo.iam.login.application.configuration.existingsessionbehavior.DestroyOtherUserSessionConfig;
import com.taldezo.iam.login.domain.service.existingsessionbehavior.WafSessionIdRepository;
import com.google.common.collect.ImmutableList;

import jakarta.inject.Inject;

/**
 * Implementation of the {@link DestroyOtherUserSessionConfig} plugin.
 *
 * Upon login, if another WAF session's identifier is persisted for a given user, terminate
 * this WAF session and overwrite the persisted session's id.
 *
 * Upon logout, clear the persisted identifier if it belongs to the current WAF session.
 */
@LogicForConfig(DestroyOtherUserSessionConfig.class)
public class DestroyOtherUserSessionLogic extends SingleExistingUserSessionBehaviorLogic {

    private final WafSessionTerminator sessionTerminator;

    @Inject
    public DestroyOtherUserSessionLogic(WafSessionIdRepository wafSessionIdRepository, SessionId sessionId,
            WafSessionTerminator sessionTerminator) {
        super(wafSessionIdRepository, sessionId);
        this.sessionTerminator = sessionTerminator;
    }

    /**
     * The base class has already stored the new id when this runs. Only the single previously
     * persisted session is terminated.
     */
    @Override
    protected void performAdditionalActionUponChangedSessionId(UserId username, String persistedSessionId,
            String newSessionId) {
        sessionTerminator.terminateSessions(ImmutableList.of(persistedSessionId));
    }
}
