/*
 * Pairs a device id with its account id as an immutable value. The private constructor means
 * instances come only from the registeredDevice factory, and Lombok generates fluent deviceId()
 * and accountId() getters plus equals, hashCode and toString over both fields.
 */
package com.taldezo.iam.factor.domain.model.airlock2fa;

import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FAAccountId;
import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FADeviceId;

import lombok.AccessLevel;
import lombok.Data;
import lombok.RequiredArgsConstructor;
import lombok.experimental.Accessors;

@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
@Data
@Accessors(fluent = true)
public final class Airlock2FARegisteredDevice {

    private final Airlock2FADeviceId deviceId;
    private final Airlock2FAAccountId accountId;

    public static Airlock2FARegisteredDevice registeredDevice(Airlock2FADeviceId deviceId, Airlock2FAAccountId accountId) {
        return new Airlock2FARegisteredDevice(deviceId, accountId);
    }
}
