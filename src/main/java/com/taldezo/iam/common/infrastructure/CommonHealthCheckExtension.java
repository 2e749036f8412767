/*
 * Adds AlwaysDownCheck to the health check extension mechanism as this module's only health check
 * class.
 */
package com.taldezo.iam.common.infrastructure;

import com.taldezo.iam.common.infrastructure.health.AlwaysDownCheck;
import com.taldezo.iam.health.api.infrastructure.HealthCheck;
import com.taldezo.iam.health.api.infrastructure.HealthCheckExtension;

import java.util.Collection;
import java.util.List;

public class CommonHealthCheckExtension implements HealthCheckExtension {

    @Override
    public Collection<Class<? extends HealthCheck>> healthCheckLogics() {
        // Returns the class, not an instance, so the health framework is left to create it.
        return List.of(AlwaysDownCheck.class);
    }
}
