/*
 * Carries the UP or DOWN outcome of one check, which ModuleReadinessService maps to the wire
 * status.
 */
package com.taldezo.iam.health.api.infrastructure;

/**
 * The outcome of one {@link HealthCheck}.
 */
public record HealthCheckResult(Status status) {

    public enum Status {
        UP,
        DOWN
    }
}
