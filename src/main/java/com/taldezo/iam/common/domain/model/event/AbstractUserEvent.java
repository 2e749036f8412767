/*
 * Base for user-related domain events: subclasses pass the creation data and display name up to
 * AbstractDomainEvent and the user id to this class, which serves it through UserEvent.userId().
 */
package com.taldezo.iam.common.domain.model.event;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.domain.model.event.AbstractDomainEvent;
import com.taldezo.iam.base.domain.model.event.EventCreationData;
import com.taldezo.iam.common.api.domain.model.event.UserEvent;

import lombok.NonNull;

/**
 * Base for domain events that concern one user. It adds the user id to the creation data and
 * display name held by AbstractDomainEvent.
 */
public abstract class AbstractUserEvent extends AbstractDomainEvent implements UserEvent {

    @NonNull
    private final UserId userId;

    protected AbstractUserEvent(EventCreationData eventCreationData, String displayName, @NonNull UserId userId) {
        super(eventCreationData, displayName);
        this.userId = userId;
    }

    @Override
    public UserId userId() {
        return userId;
    }
}
