/*
 * Wraps a non-null hardware-token id string as a typed identity that can be built only through the
 * static factory.
 */
package com.taldezo.iam.factor.domain.model.airlock2fa.hardware;

import com.taldezo.iam.base.api.domain.model.identity.Identity;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.Value;

import static lombok.AccessLevel.PRIVATE;

@Value
@RequiredArgsConstructor(access = PRIVATE)
public class Airlock2FAHardwareTokenId implements Identity<Airlock2FAAdminHardwareToken> {
    @NonNull
    String id;

    /**
     * The constructor is private, so this is the only way to create an id; Lombok's null check
     * rejects a null tokenId.
     */
    public static Airlock2FAHardwareTokenId airlock2FAHardwareTokenId(String tokenId) {
        return new Airlock2FAHardwareTokenId(tokenId);
    }

    public String asString() {
        return id;
    }

    /**
     * Returns the bare id, the same as asString, instead of Lombok's field listing.
     */
    @Override
    public String toString() {
        return id;
    }
}
