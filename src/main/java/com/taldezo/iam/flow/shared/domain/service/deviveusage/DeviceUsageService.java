package com.taldezo.iam.flow.shared.domain.service.deviveusage;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.common.api.domain.model.device.DeviceId;
import com.taldezo.iam.common.api.domain.model.device.DeviceType;
import com.taldezo.iam.common.api.domain.model.device.usage.AuthenticationDeviceUsage;
import com.taldezo.iam.common.domain.model.device.usage.DeviceUsage;

import java.util.Optional;

/**
 * A service to store device usage information of a user.
 */
public interface DeviceUsageService {

  /**
   * Stores the last seen flag for given device usage information of the given user.
   *
   * @param userId Used user
   * @param deviceUsageData Device usage information including the last used timestamp
   */
  void storeDeviceUsage(UserId userId, AuthenticationDeviceUsage deviceUsageData);

  /**
   * Retrieves device usage information for the given user and device.
   *
   * @param userId User ID
   * @param deviceType Device type of the device
   * @param deviceId Device ID of the the device
   * @return Device usage information if present, and empty Optional otherwise
   */
  Optional<DeviceUsage> retrieveDeviceUsage(
      UserId userId, DeviceType deviceType, DeviceId deviceId);
}
