/*
 * Event value raised when a password letter has been ordered for a user, built the same way as the
 * password-changed event. It applies a Lombok null check on the user ID and passes a fixed label
 * up to AbstractUserEvent. type() returns the PASSWORD_LETTER_ORDERED common event type.
 */
package com.taldezo.iam.common.domain.model.password.event;

import com.taldezo.iam.base.api.domain.model.event.EventType;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.domain.model.event.EventCreationData;
import com.taldezo.iam.common.api.domain.model.event.PasswordLetterOrdered;
import com.taldezo.iam.common.domain.model.event.AbstractUserEvent;
import com.taldezo.iam.common.domain.model.event.CommonEventTypes;

import lombok.NonNull;

/**
 * Defines an {@link AbstractUserEvent} type for the case a password letter was ordered for the user.
 */
public final class PasswordLetterOrderedImpl extends AbstractUserEvent implements PasswordLetterOrdered {

    public PasswordLetterOrderedImpl(EventCreationData creationData,
                                     @NonNull UserId userId) {
        super(creationData, "Password Letter Ordered", userId);
    }

    @Override
    public EventType type() {
        return CommonEventTypes.PASSWORD_LETTER_ORDERED;
    }
}
