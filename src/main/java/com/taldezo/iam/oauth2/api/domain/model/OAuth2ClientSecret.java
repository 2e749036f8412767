/*
 * Immutable client secret with an optional expiry instant. Both constructors reject a null secret
 * with NullPointerException.
 */
package com.taldezo.iam.oauth2.api.domain.model;

import java.time.Instant;
import java.util.Objects;
import java.util.Optional;

import lombok.Value;

@Value
public class OAuth2ClientSecret {
    String secret;
    Optional<Instant> expiresAt;
    public OAuth2ClientSecret(String secret) {
        Objects.requireNonNull(secret);
        this.secret = secret;
        this.expiresAt = Optional.empty();
    }
    /**
     * A null expiresAt throws NullPointerException from Optional.of; the one-argument constructor
     * is the way to create a secret with no expiry.
     */
    public OAuth2ClientSecret(String secret, Instant expiresAt) {
        Objects.requireNonNull(secret);
        this.secret = secret;
        this.expiresAt = Optional.of(expiresAt);
    }

}
