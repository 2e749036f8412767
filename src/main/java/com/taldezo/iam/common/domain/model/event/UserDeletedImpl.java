/*
 * Event object for a deleted user that adds nothing to the base user event: it passes the creation
 * data, the display name and the user id to AbstractUserEvent and reports USER_DELETED.
 */
package com.taldezo.iam.common.domain.model.event;

import com.taldezo.iam.base.api.domain.model.event.EventType;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.domain.model.event.EventCreationData;
import com.taldezo.iam.common.api.domain.model.event.UserDeleted;

import lombok.NonNull;

public final class UserDeletedImpl extends AbstractUserEvent implements UserDeleted {

    public UserDeletedImpl(EventCreationData eventCreationData, @NonNull UserId userId) {
        super(eventCreationData, "User Deleted", userId);
    }

    @Override
    public EventType type() {
        return CommonEventTypes.USER_DELETED;
    }
}
