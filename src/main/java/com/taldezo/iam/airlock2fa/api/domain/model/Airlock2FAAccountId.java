/*
 * Immutable value that wraps an account id string. Instances come only from the static factory,
 * and Lombok's null check in the private constructor rejects a null id.
 */
package com.taldezo.iam.airlock2fa.api.domain.model;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.Value;

import static lombok.AccessLevel.PRIVATE;

/**
 * The id of a user's account in the Airlock 2FA cloud service.
 */
@Value
@RequiredArgsConstructor(access = PRIVATE)
public class Airlock2FAAccountId {
    @NonNull
    String id;

    public static Airlock2FAAccountId airlock2FAAccountId(String accountId) {
        return new Airlock2FAAccountId(accountId);
    }

    /**
     * Returns the bare id.
     */
    @Override
    public String toString() {
        return id;
    }
}
