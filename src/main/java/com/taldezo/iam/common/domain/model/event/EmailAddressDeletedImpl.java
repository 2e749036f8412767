/*
 * Represents the event raised when an email address is removed from a user, carrying the removed
 * address alongside the user event data held by the superclass.
 */
package com.taldezo.iam.common.domain.model.event;

import com.taldezo.iam.base.api.domain.model.email.EmailAddress;
import com.taldezo.iam.base.api.domain.model.event.EventType;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.domain.model.event.EventCreationData;
import com.taldezo.iam.common.api.domain.model.event.EmailAddressDeleted;

import lombok.Getter;
import lombok.NonNull;
import lombok.experimental.Accessors;

@Getter
@Accessors(fluent = true)
public final class EmailAddressDeletedImpl extends AbstractUserEvent implements EmailAddressDeleted {

    private final EmailAddress oldEmailAddress;

    /**
     * Only userId is null-checked by Lombok, so oldEmailAddress may be null.
     */
    public EmailAddressDeletedImpl (final EventCreationData eventCreationData,
                                    @NonNull final UserId userId,
                                    final EmailAddress oldEmailAddress) {
        super(eventCreationData, "Email Address Deleted", userId);
        this.oldEmailAddress = oldEmailAddress;
    }

    /**
     * Returns the same label that the constructor passes to the superclass.
     */
    @Override
    public String displayName() {
        return "Email Address Deleted";
    }

    @Override
    public EventType type() {
        return CommonEventTypes.EMAIL_ADDRESS_DELETED;
    }
}
