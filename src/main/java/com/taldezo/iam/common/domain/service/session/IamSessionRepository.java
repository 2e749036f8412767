package com.taldezo.iam.common.domain.service.session;

import com.taldezo.iam.common.domain.model.session.IamSession;
import com.taldezo.iam.common.domain.model.session.ReadOnlyIamSessionData;
import com.taldezo.iam.common.domain.model.state.SessionStateId;

import java.util.Optional;

/**
 * IamSession repository.
 *
 * @param <T> IamSession type; for example AuthenticationSession or AuditSession
 */
public interface IamSessionRepository<T extends IamSession> {

    /**
     * Create a new IamSession.
     * <p>
     * It is the responsibility of the implementation of this method to ensure the created session has a unique session ID.
     *
     * @return a new IamSession
     */
    T createNewSession();

    /**
     * Retrieve the session identified by the given {@link SessionStateId session state ID} as Optional.
     *
     * @param sessionStateId the session state id of the session
     * @return the optional session
     * @throws com.taldezo.iam.base.api.domain.model.exception.IAMSystemError on error
     */
    Optional<T> retrieveSession(SessionStateId sessionStateId);

    /**
     * Update the given session.
     * <p>
     * The session can be modified and it becomes the new representation identified by the
     * {@link com.taldezo.iam.common.domain.model.state.SessionStateId}
     *
     * @param session the session to update
     * @throws com.taldezo.iam.base.api.domain.model.exception.IAMSystemError on error or if <code>session</code> signals that
     * it was already updated
     */
    void updateSession(T session);

    /**
     * Removes the given session and releases all its resources allocated in the repository implementation.
     * Removed sessions can no longer be retrieved or updated.
     *
     * @param sessionStateId identifies the session to remove
     */
    void removeSession(SessionStateId sessionStateId);

    /**
     * Unlock a session. If the session is already unlocked this method does nothing.
     *
     * @param sessionStateId identifies the session to unlock
     */
    void unlockSession(SessionStateId sessionStateId);

    /**
     * Retrieves the {@link ReadOnlyIamSessionData} of an existing session as Optional.
     *
     * @param sessionStateId is used to identify the session to be retrieve
     * @return the optional {@link ReadOnlyIamSessionData}
     * @throws com.taldezo.iam.base.api.domain.model.exception.IAMSystemError on error
     */
    Optional<ReadOnlyIamSessionData> retrieveReadOnlySessionData(SessionStateId sessionStateId);
}
