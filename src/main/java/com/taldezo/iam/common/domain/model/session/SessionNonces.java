package com.taldezo.iam.common.domain.model.session;

import java.time.Duration;
import java.time.Instant;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.NonNull;

/**
 * The session keeps a set of nonces which are regularly rotated:
 * <ul>
 * <li>{@link #current()}: The single recent nonce which will be expected in the next request</li>
 * <li>{@link #previous()}: A map of the nonces that were {@link #current()} previously, with their expiry time</li>
 * </ul>
 * Renewing the nonce does not make the previous nonce instantly invalid: it remains valid for a short grace period.
 *
 * <p>
 * Do not assume that equals and hashCode are safe; this record is designed to contain a secret.
 */
public record SessionNonces(@NonNull SessionNonce current, @NonNull Map<SessionNonce, Instant> previous) {
    /**
     * How long a replaced nonce is still accepted after renewal.
     */
    private static final Duration GRACE_PERIOD = Duration.ofSeconds(2);

    public static SessionNonces newSessionNonces() {
        return new SessionNonces(SessionNonce.newSessionNonce(), Collections.emptyMap());
    }
    

    /**
     * Create a new {@link SessionNonces} with an automatically generated current nonce, and the current nonce stored as
     * a previous nonce valid for the grace period. Expired previous nonces are dropped.
     *
     * @return the updated {@link SessionNonces}
     */
    public SessionNonces withRenewedNonce() {
        // Expired previous nonces are dropped here, so the map only grows with renewals made
        // within the grace period. For example, renewing at t=0s and again at t=1s leaves two
        // previous entries, which expire at 2s and 3s.
        Map<SessionNonce, Instant> newPrevious = new HashMap<>();
        previous.entrySet().stream().filter(e -> e.getValue().isAfter(Instant.now()))
                .forEach(e -> newPrevious.put(e.getKey(), e.getValue()));
        // Renewing at t=10s keeps the old current nonce valid until t=12s.
        newPrevious.put(current, Instant.now().plus(GRACE_PERIOD));

        // The result is immutable, like the map produced by withoutExpiredNonces.
        return new SessionNonces(SessionNonce.newSessionNonce(), Map.copyOf(newPrevious));
    }

    /**
     * Remove the nonces that have expired from {@link #previous()}.
     *
     * @return a new {@link SessionNonces} instance where expired nonces are removed
     */
    public SessionNonces withoutExpiredNonces() {
        Map<SessionNonce, Instant> newPrevious =
                previous.entrySet().stream().filter(e -> e.getValue().isAfter(Instant.now()))
                        .collect(Collectors.toUnmodifiableMap(Map.Entry::getKey, Map.Entry::getValue));
        return new SessionNonces(current, newPrevious);
    }

    /**
     * The && binds tighter than ||, so a previous nonce counts only while its expiry lies in the
     * future. An expired entry still in the map is rejected.
     */
    public boolean isValid(SessionNonce nonce) {
        return current.equals(nonce) || previous.containsKey(nonce) && previous.get(nonce).isAfter(Instant.now());
    }
}
