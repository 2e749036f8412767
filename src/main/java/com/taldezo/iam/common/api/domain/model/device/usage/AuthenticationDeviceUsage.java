/*
 * Immutable record that pairs a device type and device id with the instant the device was used.
 */
package com.taldezo.iam.common.api.domain.model.device.usage;

import com.taldezo.iam.common.api.domain.model.device.DeviceId;
import com.taldezo.iam.common.api.domain.model.device.DeviceType;

import java.time.Instant;

public record AuthenticationDeviceUsage(DeviceType deviceType, DeviceId deviceId, Instant usedAt) {}
