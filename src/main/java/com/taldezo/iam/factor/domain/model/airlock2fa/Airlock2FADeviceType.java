package com.taldezo.iam.factor.domain.model.airlock2fa;

import java.util.Locale;

public enum Airlock2FADeviceType {
    ANDROID,
    IOS,
    HARDWARE;

    /**
     * Lowercase constant name that does not depend on the locale, for example "hardware".
     */
    public String getDisplayName() {
        return name().toLowerCase(Locale.ROOT);
    }
}
