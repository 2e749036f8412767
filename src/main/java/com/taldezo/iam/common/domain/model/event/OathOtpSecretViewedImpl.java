/*
 * A concrete user event recording that OATH OTP secret data was viewed. It forwards the creation
 * data, a fixed description and the user id to AbstractUserEvent, and reports
 * OATH_OTP_SECRET_VIEWED as its type.
 */
package com.taldezo.iam.common.domain.model.event;

import com.taldezo.iam.base.api.domain.model.event.EventType;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.domain.model.event.EventCreationData;
import com.taldezo.iam.common.api.domain.model.event.OathOtpSecretViewed;

import lombok.NonNull;

public class OathOtpSecretViewedImpl extends AbstractUserEvent implements OathOtpSecretViewed {

    public OathOtpSecretViewedImpl(final EventCreationData eventCreationData, @NonNull final UserId userId) {
        super(eventCreationData, "OATH OTP Secret Data Viewed", userId);
    }

    @Override
    public EventType type() {
        return CommonEventTypes.OATH_OTP_SECRET_VIEWED;
    }
}
