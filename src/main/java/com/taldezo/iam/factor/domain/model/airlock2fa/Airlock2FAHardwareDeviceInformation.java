/*
 * Hardware variant of the device information, whose device type is always HARDWARE. toAuthDevice
 * copies the inherited fields into an Airlock2FAAuthDevice.
 */
package com.taldezo.iam.factor.domain.model.airlock2fa;

import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FADeviceId;

import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.NonNull;
import lombok.ToString;

@ToString
@EqualsAndHashCode(callSuper = true)
public final class Airlock2FAHardwareDeviceInformation extends Airlock2FADeviceInformation {

  @Builder
  public Airlock2FAHardwareDeviceInformation(
      @NonNull Airlock2FADeviceId id,
      @NonNull Airlock2FADeviceDisplayName displayName,
      @NonNull List<Airlock2FADeviceCapability> capabilities,
      @NonNull Instant enrolledAt) {
    super(id, displayName, capabilities, enrolledAt);
  }

  @Override
  public Airlock2FAAuthDevice toAuthDevice() {
    // Set.copyOf drops duplicate capabilities and their list order. The last argument is always
    // empty for hardware devices.
    return new Airlock2FAAuthDevice(
        getId(),
        getDeviceType(),
        getDisplayName(),
        Set.copyOf(getCapabilities()),
        getEnrolledAt(),
        Optional.empty());
  }

  @Override
  public Airlock2FADeviceType getDeviceType() {
    return Airlock2FADeviceType.HARDWARE;
  }
}
