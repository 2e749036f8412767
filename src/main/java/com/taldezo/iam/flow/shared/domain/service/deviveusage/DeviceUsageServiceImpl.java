/*
 * Records when a user last used a device, through a repository that may be absent.
 * storeDeviceUsage first looks up the existing record with retrieveDeviceUsage and then either
 * updates it with the new usage time or inserts a first usage record. Both paths fetch the
 * repository from the provider again and log at debug level. When the provider yields an empty
 * Optional, lookups return empty and store calls write nothing.
 */
package com.taldezo.iam.flow.shared.domain.service.deviveusage;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.common.api.domain.model.device.DeviceId;
import com.taldezo.iam.common.api.domain.model.device.DeviceType;
import com.taldezo.iam.common.api.domain.model.device.usage.AuthenticationDeviceUsage;
import com.taldezo.iam.common.domain.model.device.usage.DeviceUsage;
import com.taldezo.iam.common.domain.model.device.usage.repository.DeviceUsageRepository;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;

public class DeviceUsageServiceImpl implements DeviceUsageService {

  private static final ELogger LOG = ELoggerFactory.getLogger(DeviceUsageServiceImpl.class);
  /**
   * Resolved through the provider on every call, so each method uses whatever repository, or
   * absence of one, the provider supplies at that moment.
   */
  private final Provider<Optional<DeviceUsageRepository>> repository;

  @Inject
  public DeviceUsageServiceImpl(Provider<Optional<DeviceUsageRepository>> repository) {
    this.repository = repository;
  }

  @Override
  public void storeDeviceUsage(UserId userId, AuthenticationDeviceUsage deviceUsageData) {
    var deviceUsage =
        retrieveDeviceUsage(userId, deviceUsageData.deviceType(), deviceUsageData.deviceId());
    // An existing record for the same user, device type and device ID is updated rather than
    // duplicated, and a new record is inserted only when none is found; the lookup and the write
    // are separate repository calls.
    deviceUsage.ifPresentOrElse(
        usage -> updateDeviceUsage(usage, deviceUsageData),
        () -> insertDeviceUsage(userId, deviceUsageData));
  }

  @Override
  public Optional<DeviceUsage> retrieveDeviceUsage(
      UserId userId, DeviceType deviceType, DeviceId deviceId) {
    // Matches by the raw id values of device type and device ID; an absent repository maps to an
    // empty Optional, the same as no stored record.
    return repository
        .get()
        .flatMap(repo -> repo.getDeviceUsage(userId, deviceType.id(), deviceId.id()));
  }

  private void updateDeviceUsage(DeviceUsage usage, AuthenticationDeviceUsage deviceUsageData) {
    repository
        .get()
        .ifPresent(
            repo -> {
              // The stored record is replaced by the copy that withNewUsage returns with the
              // incoming usage time.
              repo.update(usage.withNewUsage(deviceUsageData.usedAt()));
              LOG.debug(
                  "Successfully updated device usage information of device: "
                      + deviceLogString(deviceUsageData));
            });
  }

  private void insertDeviceUsage(UserId userId, AuthenticationDeviceUsage deviceUsageData) {
    repository
        .get()
        .ifPresent(
            repo -> {
              repo.insert(
                  DeviceUsage.firstDeviceUsage(
                      userId,
                      deviceUsageData.deviceType().id(),
                      deviceUsageData.deviceId().id(),
                      deviceUsageData.usedAt()));
              LOG.debug(
                  "Successfully inserted device usage information of device: "
                      + deviceLogString(deviceUsageData));
            });
  }

  /**
   * Describes the incoming usage data, not the stored record, so the logged lastUsed is the new
   * usedAt value.
   */
  private static String deviceLogString(AuthenticationDeviceUsage deviceUsageData) {
    return String.format(
        "deviceId=%s deviceType=%s lastUsed=%s",
        deviceUsageData.deviceId().id(),
        deviceUsageData.deviceType().id(),
        deviceUsageData.usedAt());
  }
}
