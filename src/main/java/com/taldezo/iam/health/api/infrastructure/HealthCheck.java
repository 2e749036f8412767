/*
 * A named check; ModuleReadinessService reports its result under name().
 */
package com.taldezo.iam.health.api.infrastructure;

/**
 * One named check that a module's health endpoint runs on every call.
 */
public interface HealthCheck {

    String name();

    HealthCheckResult check();
}
