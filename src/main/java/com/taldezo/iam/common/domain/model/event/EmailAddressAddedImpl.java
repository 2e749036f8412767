/*
 * Represents the event raised when an email address is added for a user, carrying the new address
 * alongside the user event data held by the superclass. Only fluent getters are generated; this
 * class declares no equals, hashCode or toString.
 */
package com.taldezo.iam.common.domain.model.event;

import com.taldezo.iam.base.api.domain.model.email.EmailAddress;
import com.taldezo.iam.base.api.domain.model.event.EventType;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.domain.model.event.EventCreationData;
import com.taldezo.iam.common.api.domain.model.event.EmailAddressAdded;

import lombok.Getter;
import lombok.NonNull;
import lombok.experimental.Accessors;

@Getter
@Accessors(fluent = true)
public final class EmailAddressAddedImpl extends AbstractUserEvent implements EmailAddressAdded {

    private final EmailAddress newEmailAddress;

    /**
     * Only userId is null-checked by Lombok; a null newEmailAddress is stored as it is.
     */
    public EmailAddressAddedImpl (final EventCreationData eventCreationData,
                                  @NonNull final UserId userId,
                                  final EmailAddress newEmailAddress) {
        super(eventCreationData, "Email Address Added", userId);
        this.newEmailAddress = newEmailAddress;
    }

    @Override
    public EventType type() {
        return CommonEventTypes.EMAIL_ADDRESS_ADDED;
    }
}
