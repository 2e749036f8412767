/*
 * Device display name. The private constructor forces creation through the factory, which passes
 * the text through the parent's formatDisplayName before storing it.
 */
package com.taldezo.iam.factor.domain.model.airlock2fa;

import lombok.EqualsAndHashCode;

@EqualsAndHashCode(callSuper = true)
public final class Airlock2FADeviceDisplayName extends Airlock2FADisplayName {
    private Airlock2FADeviceDisplayName(final String displayName) {
        super(displayName);
    }

    public static Airlock2FADeviceDisplayName airlock2FADeviceDisplayName(final String providedDisplayName) {
        return new Airlock2FADeviceDisplayName(formatDisplayName(providedDisplayName));
    }
}
