/*
 * Maps each supported mobile app platform to its general Airlock2FADeviceType, read back through
 * getType.
 */
package com.taldezo.iam.factor.domain.model.airlock2fa;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum Airlock2FAAppDeviceType {

    ANDROID(Airlock2FADeviceType.ANDROID),
    IOS(Airlock2FADeviceType.IOS);

    private final Airlock2FADeviceType type;
}
