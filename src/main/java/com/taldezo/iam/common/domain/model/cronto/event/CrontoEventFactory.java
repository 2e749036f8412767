/*
 * Contract for publishing Cronto events: device activation and deletion, each tied to a user and a
 * device id, and letter ordering, tied only to the user.
 */
package com.taldezo.iam.common.domain.model.cronto.event;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.common.api.domain.model.cronto.CrontoDeviceId;

public interface CrontoEventFactory
{
    void publishCrontoDeviceActivatedEvent(UserId userId, CrontoDeviceId deviceId);

    void publishCrontoDeviceDeletedEvent(UserId userId, CrontoDeviceId deviceId);

    void publishCrontoLetterOrderedEvent(UserId userId);
}
