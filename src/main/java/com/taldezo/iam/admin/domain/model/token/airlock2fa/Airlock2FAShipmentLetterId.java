/*
 * Immutable string identifier for a shipment letter. Instances come only from the two
 * package-private factories: one wraps a given string, the other a fresh random UUID. Equality,
 * hash and toString follow the wrapped value.
 */
package com.taldezo.iam.admin.domain.model.token.airlock2fa;

import com.taldezo.iam.base.api.domain.model.identity.Identity;

import java.util.UUID;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

@EqualsAndHashCode
@ToString
@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public final class Airlock2FAShipmentLetterId implements Identity<Airlock2FAShipmentLetter> {

    @NonNull
    @Getter
    private final String id;

    static Airlock2FAShipmentLetterId airlock2FAShipmentLetterId(String id) {
        return new Airlock2FAShipmentLetterId(id);
    }

    /**
     * Each call yields a new random UUID in its standard hyphenated text form, so separate letters
     * get distinct ids.
     */
    static Airlock2FAShipmentLetterId generateAirlock2FAActivationLetterId() {
        return new Airlock2FAShipmentLetterId(UUID.randomUUID().toString());
    }

    @Override
    public String asString() {
        return this.id;
    }
}
