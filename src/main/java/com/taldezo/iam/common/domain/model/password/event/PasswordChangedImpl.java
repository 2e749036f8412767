/*
 * Event value raised when a user's password has changed. The constructor rejects a null user ID
 * through Lombok's check and hands the creation data, a fixed label and the user ID to
 * AbstractUserEvent. type() reports PASSWORD_CHANGED from the common event types.
 */
package com.taldezo.iam.common.domain.model.password.event;

import com.taldezo.iam.base.api.domain.model.event.EventType;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.domain.model.event.EventCreationData;
import com.taldezo.iam.common.api.domain.model.event.PasswordChanged;
import com.taldezo.iam.common.domain.model.event.AbstractUserEvent;
import com.taldezo.iam.common.domain.model.event.CommonEventTypes;

import lombok.NonNull;

/**
 * Defines an {@link AbstractUserEvent} type for the case the user's password was changed.
 */
public final class PasswordChangedImpl extends AbstractUserEvent implements PasswordChanged {

    public PasswordChangedImpl(EventCreationData creationData,
                               @NonNull UserId userId) {
        super(creationData, "Password Changed", userId);
    }

    @Override
    public EventType type() {
        return CommonEventTypes.PASSWORD_CHANGED;
    }
}
