/*
 * Storage contract for DeviceUsage records keyed by user, device type and device id.
 * getDeviceUsage looks one up, insert and update write it, and user-wide operations delete or
 * re-key a user's records.
 */
package com.taldezo.iam.common.domain.model.device.usage.repository;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.common.domain.model.device.usage.DeviceUsage;

import java.util.Optional;

public interface DeviceUsageRepository
{
    void insert(DeviceUsage deviceUsage);

    void update(DeviceUsage deviceUsage);

    Optional<DeviceUsage> getDeviceUsage(UserId userId, String deviceType, String deviceId);

    void deleteByUser(UserId userId);

    int updateUsername(UserId oldUserId, UserId newUserId);
}
