/*
 * Immutable value pairing a timeout identifier with an idle timeout and an optional lifetime.
 */
package com.taldezo.iam.login.domain.model.targetapp;

import lombok.Value;

import java.time.Duration;
import java.util.Optional;

@Value
public class RoleTimeoutRule {
    String timeoutIdentifier;
    Duration idleTimeout;
    Optional<Duration> lifetime;
}
