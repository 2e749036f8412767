/*
 * Entity for an accepted client assertion, keyed by its id and holding when it expires; a null
 * component makes the record constructor throw NullPointerException through Lombok.
 */
package com.taldezo.iam.oauth2.domain.model.clientauthentication;

import com.taldezo.iam.base.api.domain.model.Entity;

import java.time.Instant;

import lombok.NonNull;

public record OAuth2AcceptedClientAssertion(
        @NonNull OAuth2AcceptedClientAssertionId id,
        @NonNull Instant expiresAt) implements Entity<OAuth2AcceptedClientAssertion> {

    @Override
    @NonNull
    public OAuth2AcceptedClientAssertionId getId() {
        return id;
    }

    @NonNull
    public Instant getExpiresAt() {
        return expiresAt;
    }
}
