package com.taldezo.iam.login.domain.model.existingsessionbehavior;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.common.domain.model.session.SessionId;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.login.domain.service.existingsessionbehavior.WafSessionIdRepository;

import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.Strings;

/**
 * Base implementation of {@link ExistingUserSessionBehaviorLogic}.
 *
 * Persists the WAF session identifier for a given user, in order to keep track of the
 * user's last known WAF session.
 */
@RequiredArgsConstructor
public abstract class SingleExistingUserSessionBehaviorLogic implements ExistingUserSessionBehaviorLogic {

    private static final ELogger LOG = ELoggerFactory.getLogger(SingleExistingUserSessionBehaviorLogic.class);

    private final WafSessionIdRepository wafSessionIdRepository;

    private final SessionId sessionId;

    /**
     * If the persisted id is empty, the current id is stored. If it is equal, storage is left
     * unchanged. If it differs, it is overwritten first and only then passed to the subclass hook.
     */
    @Override
    public void handleLogin(UserId username) {

        Optional<String> persistedSessionId = wafSessionIdRepository.getMainSessionId();
        String currentSessionId = sessionId.id();

        if (persistedSessionId.isEmpty()) {
            LOG.debug(String.format(
                    "There is no persisted previous WAF session for the user '%s'."
                            + " The user has logged out before, has just been created or no persistency is configured.",
                    username));
            wafSessionIdRepository.setMainSessionId(currentSessionId);
        } else if (Strings.CS.equals(persistedSessionId.get(), currentSessionId)) {
            LOG.debug("WAF session is the same as upon last request.");
        } else { /* differing WAF sessions */

            // The overwrite comes before the hook, so the new id stays stored even if the hook
            // throws.
            wafSessionIdRepository.setMainSessionId(currentSessionId);
            performAdditionalActionUponChangedSessionId(username, persistedSessionId.get(), currentSessionId);
        }
    }

    /**
     * Performs additional actions after the persisted WAF session's identifier has been
     * overwritten with the value stored in {@link SessionId}.
     *
     * @param username
     *            the user who logged in
     * @param persistedSessionId
     *            session identifier persisted before overwriting
     * @param newSessionId
     *            session identifier overwriting persisted one
     */
    protected abstract void performAdditionalActionUponChangedSessionId(UserId username, String persistedSessionId,
            String newSessionId);

    /**
     * This is final, so subclasses cannot change logout. The id is cleared only when it belongs to
     * the current session, so logging out of an older session keeps the newer session's record.
     */
    @Override
    public final void handleLogout(UserId username) {

        LOG.debug("Perform logoff action");

        Optional<String> persistedSessionId = wafSessionIdRepository.getMainSessionId();

        if (persistedSessionId.isEmpty()) {
            // done
        } else if (Strings.CS.equals(persistedSessionId.get(), sessionId.id())) {
            wafSessionIdRepository.clearMainSessionId();
        } else {
            LOG.info("Not deleting persisted WAF session upon logout since it is from a different WAF session.");
        }
    }
}
