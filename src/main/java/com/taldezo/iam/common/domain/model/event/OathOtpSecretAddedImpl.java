/*
 * A concrete user event for an added OATH OTP secret. It passes the creation data, a fixed
 * description and the user id to AbstractUserEvent, and reports OATH_OTP_SECRET_ADDED as its type.
 */
package com.taldezo.iam.common.domain.model.event;

import com.taldezo.iam.base.api.domain.model.event.EventType;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.domain.model.event.EventCreationData;
import com.taldezo.iam.common.api.domain.model.event.OathOtpSecretAdded;

import lombok.NonNull;

public class OathOtpSecretAddedImpl extends AbstractUserEvent implements OathOtpSecretAdded {

    public OathOtpSecretAddedImpl(final EventCreationData eventCreationData, @NonNull final UserId userId) {
        super(eventCreationData, "OATH OTP Secret Added", userId);
    }

    @Override
    public EventType type() {
        return CommonEventTypes.OATH_OTP_SECRET_ADDED;
    }
}
