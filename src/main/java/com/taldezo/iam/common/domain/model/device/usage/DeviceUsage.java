/*
 * Immutable usage counter for one user, device type and device id. firstDeviceUsage starts a
 * record, and withNewUsage returns an updated copy, leaving the original untouched.
 */
package com.taldezo.iam.common.domain.model.device.usage;

import com.taldezo.iam.base.api.domain.model.user.UserId;

import java.time.Instant;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.experimental.Accessors;

@Getter
@Accessors(fluent = true)
@AllArgsConstructor(access = AccessLevel.PUBLIC)
public final class DeviceUsage
{
    private final UserId userId;
    private final String deviceType;
    private final String deviceId;
    private final int totalUsages;
    private final Instant firstUsedAt;
    private final Instant lastUsedAt;

    public static DeviceUsage firstDeviceUsage(UserId userId, String deviceType, String deviceId, Instant usedAt)
    {
        // The count starts at 1, and both timestamps equal the first use.
        return new DeviceUsage(userId, deviceType, deviceId, 1, usedAt, usedAt);
    }

    public DeviceUsage withNewUsage(Instant usedAt)
    {
        // firstUsedAt is kept and lastUsedAt moves to usedAt; for example, a record with count 3
        // becomes a new record with count 4.
        return new DeviceUsage(userId, deviceType, deviceId, totalUsages + 1, firstUsedAt, usedAt);
    }
}
