/*
 * Event object for an unlocked user that adds nothing to the base user event: it passes the
 * creation data, the display name and the user id to AbstractUserEvent and reports USER_UNLOCKED.
 */
package com.taldezo.iam.common.domain.model.event;

import com.taldezo.iam.base.api.domain.model.event.EventType;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.domain.model.event.EventCreationData;
import com.taldezo.iam.common.api.domain.model.event.UserUnlocked;

import lombok.NonNull;

public final class UserUnlockedImpl extends AbstractUserEvent implements UserUnlocked {

    public UserUnlockedImpl(EventCreationData eventCreationData, @NonNull UserId userId) {
        super(eventCreationData, "User Unlocked", userId);
    }

    /**
     * Returns the same text that the constructor passes to the superclass.
     */
    @Override
    public String displayName() {
        return "User Unlocked";
    }

    @Override
    public EventType type() {
        return CommonEventTypes.USER_UNLOCKED;
    }
}
