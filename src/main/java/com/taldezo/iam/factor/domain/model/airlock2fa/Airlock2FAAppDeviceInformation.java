/*
 * Describes a device enrolled through the Airlock 2FA mobile app. It adds the platform type, app
 * version, a version-support flag and the device it was migrated from to the common device data.
 * It works out which user factors the device can serve from its capabilities and converts itself
 * into an Airlock2FAAuthDevice.
 */
package com.taldezo.iam.factor.domain.model.airlock2fa;

import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FADeviceId;

import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.ToString;

@Getter
@EqualsAndHashCode(callSuper = true, doNotUseGetters = true)
@ToString
public final class Airlock2FAAppDeviceInformation extends Airlock2FADeviceInformation {

    @NonNull
    private final Airlock2FAAppDeviceType type;
    @NonNull
    private final Optional<Airlock2FAAppDeviceVersion> appVersion;
    private final Optional<Boolean> appVersionSupported;
    @NonNull
    private final Optional<Airlock2FADeviceId> migratedFrom;

    @Builder
    public Airlock2FAAppDeviceInformation(@NonNull Airlock2FADeviceId id,
            @NonNull Airlock2FADeviceDisplayName displayName,
            @NonNull List<Airlock2FADeviceCapability> capabilities,
            @NonNull Airlock2FAAppDeviceType type,
            @NonNull Optional<Airlock2FAAppDeviceVersion> appVersion,
            @NonNull Optional<Boolean> appVersionSupported,
            @NonNull Instant enrolledAt,
            @NonNull Optional<Airlock2FADeviceId> migratedFrom) {
        super(id, displayName, capabilities, enrolledAt);
        this.type = type;
        this.appVersion = appVersion;
        this.appVersionSupported = appVersionSupported;
        this.migratedFrom = migratedFrom;

    }

    public Airlock2FAFactorSet getSupportedFactors() {
        // Keeps a factor only if the device has every capability that factor requires, so a factor
        // that requires none is always kept.
        return Airlock2FAFactorSet.allAirlock2FAUserFactors().filter(
                f -> getCapabilities().containsAll(Airlock2FADeviceCapability.requiredCapabilitiesForFactor(f)));
    }

    @Override
    public Airlock2FADeviceType getDeviceType() {
        return type.getType();
    }

    @Override
    public Airlock2FAAuthDevice toAuthDevice() {
        // Set.copyOf drops duplicate capabilities and their order.
        return new Airlock2FAAuthDevice(getId(), getDeviceType(), getDisplayName(), Set.copyOf(getCapabilities()), getEnrolledAt(), getMigratedFrom());
    }
}
