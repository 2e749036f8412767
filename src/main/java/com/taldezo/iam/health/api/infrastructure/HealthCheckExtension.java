/*
 * Lets a module list its HealthCheck implementations as classes rather than instances.
 */
package com.taldezo.iam.health.api.infrastructure;

import java.util.Collection;

/**
 * Contributes the health check logics of a module, so that configured checks can be resolved to
 * them.
 */
public interface HealthCheckExtension {

    Collection<Class<? extends HealthCheck>> healthCheckLogics();
}
