/*
 * Represents the event raised when a user's email address is replaced, carrying both the old and
 * the new address alongside the user event data kept by the superclass.
 */
package com.taldezo.iam.common.domain.model.event;

import com.taldezo.iam.base.api.domain.model.email.EmailAddress;
import com.taldezo.iam.base.api.domain.model.event.EventType;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.domain.model.event.EventCreationData;
import com.taldezo.iam.common.api.domain.model.event.EmailAddressChanged;

import lombok.Getter;
import lombok.NonNull;
import lombok.experimental.Accessors;

@Getter
@Accessors(fluent = true)
public final class EmailAddressChangedImpl extends AbstractUserEvent implements EmailAddressChanged {

    private final EmailAddress oldEmailAddress;
    private final EmailAddress newEmailAddress;

    /**
     * Lombok checks only userId for null, so either address may be null and is stored unchanged.
     * The superclass receives the fixed label "Email Address Changed".
     */
    public EmailAddressChangedImpl (final EventCreationData eventCreationData,
                                    @NonNull final UserId userId,
                                    final EmailAddress oldEmailAddress,
                                    final EmailAddress newEmailAddress) {
        super(eventCreationData, "Email Address Changed", userId);
        this.oldEmailAddress = oldEmailAddress;
        this.newEmailAddress = newEmailAddress;
    }

    @Override
    public EventType type() {
        return CommonEventTypes.EMAIL_ADDRESS_CHANGED;
    }
}
