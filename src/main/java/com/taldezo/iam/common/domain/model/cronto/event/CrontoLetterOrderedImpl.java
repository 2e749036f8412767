/*
 * Event recording that a Cronto letter was ordered for a user. It carries no device id and extends
 * the plain user event base rather than the authentication-device one.
 */
package com.taldezo.iam.common.domain.model.cronto.event;

import com.taldezo.iam.base.api.domain.model.event.EventType;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.domain.model.event.EventCreationData;
import com.taldezo.iam.common.api.domain.model.event.CrontoLetterOrdered;
import com.taldezo.iam.common.domain.model.event.AbstractUserEvent;
import com.taldezo.iam.common.domain.model.event.CommonEventTypes;

import lombok.NonNull;

public final class CrontoLetterOrderedImpl extends AbstractUserEvent implements CrontoLetterOrdered
{
    /**
     * Lombok rejects a null userId with NullPointerException, but only after the super call has
     * run.
     */
    public CrontoLetterOrderedImpl(EventCreationData data, @NonNull UserId userId)
    {
        super(data, "Cronto Letter Ordered", userId);
    }

    @Override
    public EventType type()
    {
        return CommonEventTypes.CRONTO_LETTER_ORDERED;
    }
}
