package com.taldezo.iam.common.domain.service.session;

import com.taldezo.iam.common.domain.model.session.IamSession;
import com.taldezo.iam.common.domain.model.session.ReadOnlyIamSessionData;

import java.util.Optional;

/**
 * Interface for managing the {@link IamSession}.
 *
 * @param <T> IamSession type
 */
public interface IamSessionService<T extends IamSession> {

    /**
     * Retrieves the session based on the SessionStateId or creates a new one and store it.
     *
     * @return the (new) IamSession
     * @throws com.taldezo.iam.base.api.domain.model.exception.ConflictException if a concurrent threads also creates a new
     * IamSession, either directly or by calling this method.
     */
    T retrieveOrCreateSession();

    /**
     * Retrieves the {@link ReadOnlyIamSessionData} of an existing session as Optional.
     *
     * @return the {@link Optional<ReadOnlyIamSessionData>}
     * @throws  com.taldezo.iam.base.api.domain.model.exception.ConflictException if the SessionStateId has changed.
     */
    Optional<ReadOnlyIamSessionData> retrieveReadOnlySessionData();

    /**
     * Update the given session.
     * <p>
     * This session needs to match the SessionStateId on the current HttpRequest, and it becomes the new
     * representation for the {@link com.taldezo.iam.common.domain.model.state.SessionStateId}
     *
     * @param session the session to update
     * @throws com.taldezo.iam.base.api.domain.model.exception.ConflictException if the SessionStateId has changed.
     */
    void updateSession(T session);

    /**
     * Removes the current session from the session repository.
     *
     * The repository will be cleaned up.
     * A new session can be created and stored by the methods {@link #retrieveOrCreateSession()} and {@link #updateSession(T session)}.
     *
     * @param session the session to remove; the sessionStateId is used to identify the session to be removed
     * @throws com.taldezo.iam.base.api.domain.model.exception.IAMSystemError on error or if no session is associated, i.e. {@link #retrieveOrCreateSession()} has not been called
     * @throws com.taldezo.iam.base.api.domain.model.exception.ConflictException if this method was already called for this T instance; any subsequent call to this method makes no sense.
     */
    void removeSession(T session);

    /**
     * Renews the session nonce and update it in the session repository.<br>
     * It is the responsibility of the implementation of this method to ensure that it can't be called twice,
     * i.e. synchronize accesses to the session data to avoid race conditions
     *
     * @param session the {@link IamSession} for which the nonce should be renewed
     */
    void renewSessionNonce(IamSession session);
}
