/*
 * Runs the injected health checks of one module and collects their outcomes into a
 * HealthCheckWireFormat. Each call to checkAll runs every check again, so nothing is cached
 * between calls.
 */
package com.taldezo.iam.health.infrastructure.service;

import com.taldezo.iam.health.api.infrastructure.HealthCheck;
import com.taldezo.iam.health.api.infrastructure.HealthCheckResult;
import com.taldezo.iam.health.infrastructure.HealthCheckWireFormat;

import jakarta.inject.Inject;

import java.util.List;
import java.util.Optional;

import org.eclipse.microprofile.health.HealthCheckResponse;

/**
 * Runs the readiness checks of one module, in list order, and reports each under its name.
 */
public final class ModuleReadinessService {

    private final List<HealthCheck> checks;

    @Inject
    public ModuleReadinessService(List<HealthCheck> checks) {
        // An unmodifiable copy, so the injected list cannot change which checks run.
        this.checks = List.copyOf(checks);
    }

    public HealthCheckWireFormat checkAll() {
        // The order of the responses follows the injected list.
        return new HealthCheckWireFormat(checks.stream().map(ModuleReadinessService::run).toList());
    }

    private static HealthCheckResponse run(HealthCheck check) {
        boolean up = check.check().status() == HealthCheckResult.Status.UP;
        // Only the status and name are carried over; data is always empty.
        return new HealthCheckResponse(check.name(), up ? HealthCheckResponse.Status.UP : HealthCheckResponse.Status.DOWN, Optional.empty());
    }
}
