package com.taldezo.iam.common.domain.model.password.event;

import com.taldezo.iam.base.api.domain.model.user.UserId;

/**
 * Publishes events about changes to a user's password.
 */
public interface UserPasswordEventFactory {

    /**
     * Publishes the event rather than returning it, so callers get nothing back.
     */
    void publishPasswordChangedEvent(UserId userId);

    void publishPasswordLetterOrderedEvent(UserId userId);
}
