package com.taldezo.iam.health.api.application.configuration;

/**
 * Common interface of the health check plugins that a readiness configuration lists.
 */
public interface HealthCheckConfig {
}
