package com.taldezo.iam.factor.domain.model.airlock2fa;

import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FADeviceId;

import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Collection;
import java.util.Optional;
import java.util.Set;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.Singular;

@Getter
@EqualsAndHashCode
public final class Airlock2FAAuthDevice
{
    @NonNull private final Airlock2FADeviceId id;
    @NonNull private final Airlock2FADeviceType deviceType;
    @NonNull private final Airlock2FADeviceDisplayName displayName;
    @NonNull private final Set<Airlock2FADeviceCapability> capabilities;
    @NonNull private final Instant enrolledAt;
    @NonNull private final Optional<Airlock2FADeviceId> migratedFrom;

    @Builder
    public Airlock2FAAuthDevice(@NonNull final Airlock2FADeviceId id, @NonNull final Airlock2FADeviceType deviceType,
                                @NonNull final Airlock2FADeviceDisplayName displayName, @Singular @NonNull final Set<Airlock2FADeviceCapability> capabilities,
                                @NonNull final Instant enrolledAt, @NonNull final Optional<Airlock2FADeviceId> migratedFrom)
    {
        this.id = id;
        this.deviceType = deviceType;
        this.displayName = displayName;
        this.capabilities = capabilities;
        // Drops sub-second precision, e.g. 10:00:00.750 becomes 10:00:00; equals() and the
        // cooldown check both use this truncated value.
        this.enrolledAt = enrolledAt.truncatedTo(ChronoUnit.SECONDS);
        this.migratedFrom = migratedFrom;
    }

    /**
     * Returns the set of all Airlock2FA factors that are supported by this authenticator device
     */
    public Airlock2FAFactorSet getSupportedFactors(final Airlock2FAPayloadEncryptionSettings payloadEncryptionSettings)
    {
        // Starts from every user factor and keeps those this device passes, so the result depends
        // on the encryption settings as well as on capabilities.
        return Airlock2FAFactorSet.allAirlock2FAUserFactors().filter(factor -> isCapableOfFactor(factor, payloadEncryptionSettings));
    }

    /**
     * Returns if this authenticator device is capable of at least one of the given Airlock2FA factors.
     */
    public boolean isCapableOfAtLeastOneFactor(final Airlock2FAFactorSet factors, final Airlock2FAPayloadEncryptionSettings payloadEncryptionSettings)
    {
        return isCapableOfAtLeastOneFactor(factors.stream().toList(), payloadEncryptionSettings);
    }

    /**
     * Returns if this authenticator device is capable of at least one of the given Airlock2FA factors.
     */
    public boolean isCapableOfAtLeastOneFactor(final Collection<Airlock2FAFactor> factors, final Airlock2FAPayloadEncryptionSettings payloadEncryptionSettings)
    {
        return factors.stream().anyMatch(factor -> isCapableOfFactor(factor, payloadEncryptionSettings));
    }

    /**
     * Rules run in order and the first match wins: hardware tokens lose every online factor, then
     * offline QR codes under the encryption setting, and only then are capabilities checked.
     */
    public boolean isCapableOfFactor(final Airlock2FAFactor factor, final Airlock2FAPayloadEncryptionSettings payloadEncryptionSettings)
    {
        // For hardware tokens:
        // * Only factors that do not require a network connection are supported
        if (factor.isOnline() && isHardwareToken()) { return false; }

        // If the setting to require encrypted payloads for hardware tokens is enabled:
        // * Offline QR codes are not supported for hardware tokens.
        if (factor == Airlock2FAFactor.OFFLINE_QR_CODE
                && this.isHardwareToken()
                && isCapableOfFactor(Airlock2FAFactor.OFFLINE_QR_CODE)
                && payloadEncryptionSettings.requireEncryptedPayloadForHwTokens())
        {
            return false;
        }

        return isCapableOfFactor(factor);
    }

    public boolean isHardwareToken()
    {
        return deviceType == Airlock2FADeviceType.HARDWARE;
    }

    /**
     * A device qualifies only if it has every required capability, not just one.
     */
    private boolean isCapableOfFactor(final Airlock2FAFactor factor)
    {
        return capabilities.containsAll(Airlock2FADeviceCapability.requiredCapabilitiesForFactor(factor));
    }

    /**
     * The end instant counts as inside the cooldown, e.g. enrolled 12:00:00 with 5 minutes gives
     * true through 12:05:00. Uses the current wall clock, so results change between calls.
     */
    public Boolean isInCooldownPeriod(final Duration cooldownPeriod)
    {
        final Instant cooldownEndTime = this.enrolledAt.plus(cooldownPeriod);
        final Instant currentTime = Instant.now();
        return currentTime.isBefore(cooldownEndTime) || currentTime.equals(cooldownEndTime);
    }
}
