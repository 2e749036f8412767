/*
 * Maps each factor to the single device capability it needs. ONE_TOUCH needs ONE_TOUCH, PASSCODE
 * needs TOTP, and the QR-code factors and MOBILE_ONLY need QR_CODE.
 */
package com.taldezo.iam.factor.domain.model.airlock2fa;

import java.util.EnumSet;
import java.util.Set;

public enum Airlock2FADeviceCapability {
    ONE_TOUCH,
    TOTP,
    QR_CODE;

    public boolean isRequiredForFactor(final Airlock2FAFactor factor) {
        return requiredCapabilitiesForFactor(factor).contains(this);
    }

    public static Set<Airlock2FADeviceCapability> requiredCapabilitiesForFactor(final Airlock2FAFactor factor) {
        // Returns a set so that callers can check with containsAll.
        return EnumSet.of(requiredCapabilityForFactor(factor));
    }

    public static Airlock2FADeviceCapability requiredCapabilityForFactor(final Airlock2FAFactor factor) {
        // The switch has no default, so adding a factor constant without mapping it fails
        // compilation.
        return switch (factor) {
            case ONE_TOUCH -> ONE_TOUCH;
            case PASSCODE -> TOTP;
            case ONLINE_QR_CODE, OFFLINE_QR_CODE, MOBILE_ONLY, USERNAMELESS_QR_CODE -> QR_CODE;
        };
    }
}
