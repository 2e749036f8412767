package com.taldezo.iam.flow.shared.domain.model.step.vasco;

/**
 * Serial number of a VASCO device.
 */
public record VascoDeviceSerialNumber(String serialNumber) {
}
