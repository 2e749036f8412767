/*
 * Immutable entity for a hardware-device shipment letter. Its builder goes through the private
 * constructor, which either wraps a given raw id string or generates a fresh one. Stored letters
 * can therefore be rebuilt with their id, and new letters get one automatically. Equality and hash
 * code depend on the id alone.
 */
package com.taldezo.iam.admin.domain.model.token.airlock2fa;

import static lombok.AccessLevel.PRIVATE;

import com.taldezo.iam.base.api.domain.model.Entity;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAHardwareTokenActivationCode;

import jakarta.annotation.Nullable;

import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.NonNull;
import lombok.Value;

/**
 * This class represents the content of a shipment letter for a 2FA hardware device,
 * identifying the device, its owner and optionally its activation code.
 * Two letters are equal if they have the same id.
 */
@Value // final
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
@AllArgsConstructor(access = PRIVATE)
public class Airlock2FAShipmentLetter implements Entity<Airlock2FAShipmentLetter> {

    /**
     * As the only member in equals and hashCode, two letters with the same id but different device
     * data collide in sets and maps.
     */
    @NonNull
    @EqualsAndHashCode.Include
    Airlock2FAShipmentLetterId id;
    @NonNull
    UserId deviceOwner;
    @NonNull
    String deviceSerialNumber;
    /**
     * Empty when the letter carries no activation code; never null.
     */
    @NonNull
    Optional<Airlock2FAHardwareTokenActivationCode> deviceActivationCode;
    @NonNull
    String deviceManufacturer;
    @NonNull
    String deviceModel;

    /**
     * The builder takes the id as a plain nullable String rather than the typed id, so callers
     * need not construct one.
     */
    @Builder
    private Airlock2FAShipmentLetter(
            @Nullable String id,
            @NonNull UserId deviceOwner,
            @NonNull String deviceSerialNumber,
            @NonNull Optional<Airlock2FAHardwareTokenActivationCode> deviceActivationCode,
            @NonNull String deviceManufacturer,
            @NonNull String deviceModel) {
        // For example, id "abc" becomes airlock2FAShipmentLetterId("abc"), while null triggers
        // generation. orElseGet only generates when no id was supplied.
        this.id = Optional.ofNullable(id)
                .map(Airlock2FAShipmentLetterId::airlock2FAShipmentLetterId)
                .orElseGet(Airlock2FAShipmentLetterId::generateAirlock2FAActivationLetterId);
        this.deviceOwner = deviceOwner;
        this.deviceSerialNumber = deviceSerialNumber;
        this.deviceActivationCode = deviceActivationCode;
        this.deviceManufacturer = deviceManufacturer;
        this.deviceModel = deviceModel;
    }
}
