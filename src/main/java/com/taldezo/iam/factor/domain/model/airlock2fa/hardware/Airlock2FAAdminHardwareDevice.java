/*
 * Immutable administrator view of a hardware-token device, built through the Lombok builder, which
 * rejects null for the @NonNull fields. The factors it reports are derived, not stored.
 * getSupportedFactors narrows the fixed set of candidate factors to those whose required
 * capabilities all appear in the device's capability list.
 */
package com.taldezo.iam.factor.domain.model.airlock2fa.hardware;

import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FADeviceId;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FADeviceCapability;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FADeviceDisplayName;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAFactor;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAFactorSet;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAHardwareTokenActivationCode;

import java.util.Date;
import java.util.List;
import java.util.Optional;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.ToString;

/**
 * A device of a user's Airlock 2FA account that is a hardware token, as shown to an administrator.
 */
@Getter
@EqualsAndHashCode
@ToString
@Builder
public final class Airlock2FAAdminHardwareDevice {

    /**
     * Candidate factors of a hardware token; it supports one only when it has every capability that factor requires.
     */
    private static final Airlock2FAFactorSet SUPPORTED_FACTORS = Airlock2FAFactorSet.of(Airlock2FAFactor.OFFLINE_QR_CODE,
            Airlock2FAFactor.PASSCODE);

    @NonNull
    private final Airlock2FADeviceId deviceId;
    @NonNull
    private final Airlock2FAHardwareTokenId hardwareTokenId;
    @NonNull
    private final Airlock2FADeviceDisplayName displayName;
    private final String manufacturer;
    private final String model;
    private final String serialNumber;
    @NonNull
    private final Date createdAt;
    @NonNull
    private final Date assignedAt;
    /**
     * No getter is generated, so callers see the capabilities only through getSupportedFactors.
     */
    @NonNull
    @Getter(AccessLevel.NONE)
    private final List<Airlock2FADeviceCapability> capabilities;
    /**
     * The Optional itself must be non-null; a missing code is an empty Optional.
     */
    @NonNull
    private final Optional<Airlock2FAHardwareTokenActivationCode> activationCode;

    public boolean hasId(Airlock2FADeviceId id) {
        // A null id yields false rather than an exception, because the non-null deviceId is the
        // receiver of equals.
        return deviceId.equals(id);
    }

    public Airlock2FAFactorSet getSupportedFactors() {
        // A device that has the capabilities PASSCODE requires, but not all of those
        // OFFLINE_QR_CODE requires, reports only PASSCODE. An empty capability list keeps only a
        // factor whose required set is empty, since containsAll of an empty collection is true.
        return SUPPORTED_FACTORS
                .filter(f -> capabilities
                        .containsAll(Airlock2FADeviceCapability.requiredCapabilitiesForFactor(f)));
    }
}
