/*
 * Immutable administrator view of a hardware token, an Entity keyed by its token id. The
 * constructor takes the activation code as an optional plain string and wraps it. It also copies
 * the device id list, so the value cannot change through the caller's list.
 */
package com.taldezo.iam.factor.domain.model.airlock2fa.hardware;

import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FADeviceId;
import com.taldezo.iam.base.api.domain.model.Entity;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAHardwareTokenActivationCode;

import java.time.Instant;
import java.util.List;
import java.util.Optional;

import lombok.NonNull;
import lombok.Value;

/**
 * A hardware token as managed by an administrator: its make, serial number, the devices enrolled with it and
 * whether it is archived.
 */
@Value
public class Airlock2FAAdminHardwareToken implements Entity<Airlock2FAAdminHardwareToken> {
    @NonNull
    Airlock2FAHardwareTokenId id;
    String serialNumber;
    String manufacturer;
    String model;
    /**
     * Empty if the token is not assigned.
     */
    @NonNull
    List<Airlock2FADeviceId> enrolledDeviceIds;
    @NonNull
    Optional<Airlock2FAHardwareTokenActivationCode> activationCode;
    @NonNull
    Instant createdAt;
    /**
     * Empty if the token is not archived.
     */
    @NonNull
    Optional<Instant> archivedAt;

    public Airlock2FAAdminHardwareToken(@NonNull Airlock2FAHardwareTokenId id, String serialNumber, String manufacturer,
            String model, @NonNull List<Airlock2FADeviceId> enrolledDeviceIds, @NonNull Optional<String> activationCode,
            @NonNull Instant createdAt, @NonNull Optional<Instant> archivedAt) {
        this.id = id;
        this.serialNumber = serialNumber;
        this.manufacturer = manufacturer;
        this.model = model;
        // List.copyOf also throws on null elements and makes the stored list unmodifiable.
        this.enrolledDeviceIds = List.copyOf(enrolledDeviceIds);
        // An empty Optional stays empty; a present string becomes an activation code, which throws
        // if the string is null.
        this.activationCode = activationCode.map(Airlock2FAHardwareTokenActivationCode::airlock2FAHardwareTokenActivationCode);
        this.createdAt = createdAt;
        this.archivedAt = archivedAt;
    }
}
