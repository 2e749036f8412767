/*
 * Pairs an optional idle timeout with an optional lifetime and renders both as ":idle:lifetime",
 * writing zero seconds for whichever is absent. The static factories build idle only, lifetime
 * only, or both. The Optional-based factory returns empty when neither is given, which suits
 * WafCredential's optional timeout field.
 */
package com.taldezo.iam.common.domain.model.auth.idpropagation;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Value;

import java.util.Optional;

import static java.time.Duration.ZERO;

@Value
@AllArgsConstructor(access = AccessLevel.PRIVATE)
@Builder(toBuilder = true)
public class WafCredentialTimeout {

    Optional<WafCredentialIdleTimeout> idleTimeout;
    Optional<WafCredentialLifetime> lifetime;

    public static WafCredentialTimeout wafCredentialTimeout(final WafCredentialIdleTimeout idleTimeout) {
        return new WafCredentialTimeout(Optional.of(idleTimeout), Optional.empty());
    }

    public static WafCredentialTimeout wafCredentialTimeout(final WafCredentialLifetime lifetime) {
        return new WafCredentialTimeout(Optional.empty(), Optional.of(lifetime));
    }

    public static WafCredentialTimeout wafCredentialTimeout(
            final WafCredentialIdleTimeout idleTimeout, final WafCredentialLifetime lifetime) {
        return new WafCredentialTimeout(Optional.of(idleTimeout), Optional.of(lifetime));
    }

    /**
     * Seeds the builder with this idle timeout and an empty lifetime, so leaving lifetime unset
     * yields Optional.empty() rather than null.
     */
    public static WafCredentialTimeoutBuilder builder(final WafCredentialIdleTimeout idleTimeout) {
        return wafCredentialTimeout(idleTimeout).toBuilder();
    }

    public static Optional<WafCredentialTimeout> wafCredentialTimeout(
            final Optional<WafCredentialIdleTimeout> idleTimeout, final Optional<WafCredentialLifetime> lifetime) {
        // Both absent means no timeout at all, so the caller falls back to WafCredential's own
        // zero default.
        if (idleTimeout.isEmpty() && lifetime.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(new WafCredentialTimeout(idleTimeout, lifetime));
    }

    public String formatForWaf() {
        // The idle part always comes first; for example, a 600-second lifetime alone renders as
        // ":0:600".
        return idleTimeout.map(WafCredentialIdleTimeout::formatForWaf)
                .orElse(WafCredentialIdleTimeout.idleTimeout(ZERO).formatForWaf()) +
                lifetime.map(WafCredentialLifetime::formatForWaf).orElse(WafCredentialLifetime.lifetime(ZERO).formatForWaf());
    }

}
