/*
 * Contract for a session: its session and state ids, an optional user and nonces, a setter
 * replacing the nonces, and whether its lock was acquired.
 */
package com.taldezo.iam.common.domain.model.session;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.common.domain.model.state.SessionStateId;

import java.util.Optional;

public interface IamSession {
    Optional<UserId> userId();

    SessionId sessionId();

    SessionStateId sessionStateId();

    Optional<SessionNonces> sessionNonces();

    void setSessionNonces(SessionNonces nonces);

    boolean isLockAcquired();
}
