/*
 * Abstract base holding an enrolled device's ID, display name, capability list and enrollment
 * time, none of which may be null. Subclasses supply the device type and the conversion to an auth
 * device.
 */
package com.taldezo.iam.factor.domain.model.airlock2fa;

import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FADeviceId;

import java.time.Duration;
import java.time.Instant;
import java.util.HashSet;
import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;

@Getter
@EqualsAndHashCode
@AllArgsConstructor(access = AccessLevel.PROTECTED)
public abstract class Airlock2FADeviceInformation {
    @NonNull
    private final Airlock2FADeviceId id;

    @NonNull
    private final Airlock2FADeviceDisplayName displayName;

    /**
     * May hold duplicates, which capability checks ignore because they compare as a set.
     */
    @NonNull
    private final List<Airlock2FADeviceCapability> capabilities;

    @NonNull
    private final Instant enrolledAt;

    public abstract Airlock2FADeviceType getDeviceType();

    public abstract Airlock2FAAuthDevice toAuthDevice();

    public boolean isCapableOfFactor(final Airlock2FAFactor factor) {
        // A device whose capabilities are [TOTP] is capable of PASSCODE but not of ONE_TOUCH.
        return new HashSet<>(capabilities).containsAll(Airlock2FADeviceCapability.requiredCapabilitiesForFactor(factor));
    }

    public boolean isInCooldownPeriod(final Duration cooldownPeriod) {
        // The cooldown includes its end instant. Example: enrolled at 10:00 with a one-hour
        // period, the device is in cooldown through exactly 11:00 and out of it afterwards.
        Instant cooldownEndTime = enrolledAt.plus(cooldownPeriod);
        // Reads the system clock, so the result changes over time for the same device.
        Instant currentTime = Instant.now();

        // If the cooldown end time is before the current time, then we are no longer in the cooldown period
        return currentTime.isBefore(cooldownEndTime) || currentTime.equals(cooldownEndTime);
    }
}
