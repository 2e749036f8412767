/*
 * Tracks a user's main WAF session id and a configurable set of additional session ids, all stored
 * through WafSessionIdRepository, and ends stale sessions through WafSessionTerminator. On login,
 * an unchanged main id does nothing, and a first login with nothing stored records the current id.
 * Otherwise every stored id is terminated, the current id becomes the main id, and the additional
 * ids are cleared together with their date entries. On logout, only the session that holds the
 * main id terminates the additional sessions and clears all stored ids. Login and logout read
 * separate key lists from the config.
 */
package com.taldezo.iam.login.domain.model.existingsessionbehavior;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.common.domain.model.session.SessionId;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.login.application.configuration.existingsessionbehavior.DestroyMultipleExistingSessionsConfig;
import com.taldezo.iam.login.domain.service.existingsessionbehavior.WafSessionIdRepository;
import com.google.common.base.Preconditions;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.Strings;

/**
 * Implementation of the {@link DestroyMultipleExistingSessionsConfig} plugin.
 *
 * Upon login, if another WAF session's identifiers are persisted for a given user,
 * terminate these sessions and overwrite the persisted ones accordingly.
 *
 * Upon logout, if the current WAF session is the persisted one, terminate the additional
 * persisted sessions and clear the persisted identifiers.
 */
@LogicForConfig(DestroyMultipleExistingSessionsConfig.class)
public final class DestroyMultipleExistingSessionsLogic implements ExistingUserSessionBehaviorLogic {

    private static final ELogger LOG = ELoggerFactory.getLogger(DestroyMultipleExistingSessionsLogic.class);

    /**
     * Supplies the context data keys for each phase; the session keys and date keys of a phase are
     * paired by index.
     */
    private final DestroyMultipleExistingSessionsConfig config;

    private final WafSessionIdRepository wafSessionIdRepository;

    /**
     * Resolved on each call to get the session id of the current request.
     */
    private final Provider<SessionId> sessionId;

    private final WafSessionTerminator sessionTerminator;

    @Inject
    public DestroyMultipleExistingSessionsLogic(DestroyMultipleExistingSessionsConfig config,
            WafSessionIdRepository wafSessionIdRepository, Provider<SessionId> sessionId,
            WafSessionTerminator sessionTerminator) {
        this.config = config;
        this.wafSessionIdRepository = wafSessionIdRepository;
        this.sessionId = sessionId;
        this.sessionTerminator = sessionTerminator;
    }

    @Override
    public void handleLogin(UserId username) {

        // The main id may be absent; orElse(null) below lets the null-safe comparison treat an
        // absent id as different from the current one.
        Optional<String> persistedSessionId = wafSessionIdRepository.getMainSessionId();
        String currentSessionId = sessionId.get().id();

        // Strings.CS.equals is case-sensitive and null-safe.
        if (Strings.CS.equals(persistedSessionId.orElse(null), currentSessionId)) {
            LOG.debug(String.format("WAF session of user '%s' is the same as upon last request. Do nothing.", username));
        } else if (persistedSessionId.isEmpty()
                && !hasPersistedAdditionalSession(config.getLoginSessionContextDataKeys())) {
            LOG.debug(
                    String.format(
                            "There are no persisted previous WAF sessions for the user '%s'. The user has either logged out before or has just been created.",
                            username));
            // First recorded session: there is nothing to terminate, and the additional ids stay
            // untouched.
            wafSessionIdRepository.setMainSessionId(currentSessionId);
        } else { /* differing WAF sessions, terminate all */
            // Reached when the main id differs from the current one, or when it is absent but some
            // additional id exists; for example, an absent main id and one additional id X gives a
            // termination list of just X.
            List<String> sessionContextDataKeys = config.getLoginSessionContextDataKeys();

            // Terminate before clearing, because terminateOldSessions reads the additional ids
            // from the repository, and those are cleared right after.
            terminateOldSessions(username, persistedSessionId, sessionContextDataKeys);

            wafSessionIdRepository.setMainSessionId(currentSessionId);
            // The login date keys must have the same count as the login session keys, or the
            // helper's precondition throws.
            clearPersistedAdditionalSessionIds(sessionContextDataKeys, config.getLoginDateContextDataKeys());
        }
    }

    @Override
    public final void handleLogout(UserId username) {

        LOG.debug("Perform logoff action");

        Optional<String> persistedSessionId = wafSessionIdRepository.getMainSessionId();
        String currentSessionId = sessionId.get().id();

        // A logout from any other session leaves all stored ids untouched.
        if (Strings.CS.equals(persistedSessionId.orElse(null), currentSessionId)) {
            List<String> sessionContextDataKeys = config.getLogoutSessionContextDataKeys();

            // An empty main id is passed so the current session itself is not terminated; only the
            // additional ids are.
            terminateOldSessions(username, Optional.empty(), sessionContextDataKeys);
            // With the main and additional ids cleared, the next login takes the first-login
            // branch and only records its id.
            clearPersistedSessionId(username);
            clearPersistedAdditionalSessionIds(sessionContextDataKeys, config.getLogoutDateContextDataKeys());
        }
    }

    /**
     * Builds one list, the main id first and then the additional ids in key order, and hands it to
     * the terminator in a single call. Returns early without calling the terminator when both are
     * empty.
     */
    private void terminateOldSessions(UserId username, Optional<String> persistedSessionId,
            List<String> sessionContextDataKeys) {

        List<String> additionalPersistedSessionIds = loadAdditionalPersistedSessionIds(sessionContextDataKeys);

        if (persistedSessionId.isEmpty() && additionalPersistedSessionIds.isEmpty()) {
            LOG.debug(String.format("No persisted previous WAF sessions found to terminate for user '%s'.", username));
            return;
        }

        List<String> sessionsToBeTerminated = new ArrayList<>();
        if (persistedSessionId.isPresent()) {
            sessionsToBeTerminated.add(persistedSessionId.get());
        }
        sessionsToBeTerminated.addAll(additionalPersistedSessionIds);
        sessionTerminator.terminateSessions(sessionsToBeTerminated);
    }

    private boolean hasPersistedAdditionalSession(List<String> sessionContextDataKeys) {
        return !loadAdditionalPersistedSessionIds(sessionContextDataKeys).isEmpty();
    }

    /**
     * Reads each key in order and skips keys with no stored id, so the result has at most as many
     * entries as there are keys; an empty key list gives an empty list.
     */
    private List<String> loadAdditionalPersistedSessionIds(List<String> sessionContextDataKeys) {

        List<String> result = new ArrayList<>();
        for (String sessionContextDataKey : sessionContextDataKeys) {
            Optional<String> sessionId = wafSessionIdRepository.getAdditionalSessionId(sessionContextDataKey);
            if (sessionId.isPresent()) {
                result.add(sessionId.get());
            }
        }
        return result;
    }

    private void clearPersistedSessionId(UserId username) {
        LOG.debug(String.format("Clearing persisted main WAF session for user '%s'.", username));
        wafSessionIdRepository.clearMainSessionId();
    }

    /**
     * Clears each session key together with the date key at the same index; for example, keys [a,
     * b] and [d1, d2] clear (a, d1) and then (b, d2). When the sizes differ, checkState throws
     * IllegalStateException before anything is cleared.
     */
    private void clearPersistedAdditionalSessionIds(List<String> sessionContextDataKeys,
            List<String> dateContextDataKeys) {

        Preconditions.checkState(sessionContextDataKeys.size() == dateContextDataKeys.size());

        for (int i = 0; i < sessionContextDataKeys.size(); i++) {
            wafSessionIdRepository.clearAdditionalSessionId(sessionContextDataKeys.get(i), dateContextDataKeys.get(i));
        }
    }

}
