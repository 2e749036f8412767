/*
 * Identifies a remember-me token by a UUID, either freshly generated or parsed from text. Both
 * toString and asString return the UUID's canonical string, so that text can be fed back to
 * rememberMeTokenId to get an equal value.
 */
package com.taldezo.iam.flow.shared.domain.model.rememberme;

import com.taldezo.iam.base.api.domain.model.identity.Identity;

import java.util.UUID;

import lombok.NonNull;
import lombok.Value;

@Value
public class RememberMeTokenId implements Identity<RememberMeToken> {

    UUID id;

    private RememberMeTokenId(@NonNull final UUID id) {
        this.id = id;
    }

    public static RememberMeTokenId newRememberMeTokenId() {
        return new RememberMeTokenId(UUID.randomUUID());
    }

    public static RememberMeTokenId rememberMeTokenId(final String id) {
        // UUID.fromString throws IllegalArgumentException for malformed text.
        return new RememberMeTokenId(UUID.fromString(id));
    }

    @Override
    public String toString() {
        return id.toString();
    }

    public String asString() {
        return id.toString();
    }
}
