/*
 * Immutable device id value that is created only through the static factory. Lombok's null check
 * in the private constructor rejects a null id, so every accessor below returns a non-null string.
 */
package com.taldezo.iam.airlock2fa.api.domain.model;

import com.taldezo.iam.common.api.domain.model.device.DeviceId;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.Value;

import static lombok.AccessLevel.PRIVATE;

/**
 * The id of a device registered with the Airlock 2FA cloud service.
 */
@Value
@RequiredArgsConstructor(access = PRIVATE)
public class Airlock2FADeviceId implements DeviceId {
    @NonNull
    String id;

    public static Airlock2FADeviceId airlock2FADeviceId(String deviceId) {
        return new Airlock2FADeviceId(deviceId);
    }

    /**
     * The bare id, the same as getId().
     */
    @Override
    public String id() {
        return id;
    }

    /**
     * Returns the same string as id(), getId() and toString(), so callers may use any of them
     * without a difference in result.
     */
    public String asString() {
        return id;
    }

    /**
     * Returns the bare id, the same as asString().
     */
    @Override
    public String toString() {
        return id;
    }
}
