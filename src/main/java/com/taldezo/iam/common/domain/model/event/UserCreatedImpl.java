/*
 * Event object for a newly created user that keeps the context data supplied at creation. It
 * passes the creation data, the display name and the user id to AbstractUserEvent and reports the
 * USER_CREATED type.
 */
package com.taldezo.iam.common.domain.model.event;

import com.taldezo.iam.base.api.domain.model.event.EventType;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.domain.model.event.EventCreationData;
import com.taldezo.iam.common.api.domain.model.contextdata.ContextData;
import com.taldezo.iam.common.api.domain.model.event.UserCreated;

public final class UserCreatedImpl extends AbstractUserEvent implements UserCreated {

    /**
     * Stored as given and returned by contextData(); UserCreatedSubscribedEvent reads one item of
     * it to decide whether to handle the event.
     */
    private final ContextData contextData;

    public UserCreatedImpl(EventCreationData eventCreationData, UserId userId, ContextData contextData) {
        super(eventCreationData, "User Created", userId);
        this.contextData = contextData;
    }

    @Override
    public ContextData contextData() {
        return contextData;
    }

    @Override
    public EventType type() {
        return CommonEventTypes.USER_CREATED;
    }
}
