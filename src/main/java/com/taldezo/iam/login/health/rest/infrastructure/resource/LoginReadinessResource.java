/*
 * Serves GET /ready by running all checks of the request-scoped ModuleReadinessService and
 * returning their JSON form. If serializing the result fails, it logs a warning and returns a bare
 * 500.
 */
package com.taldezo.iam.login.health.rest.infrastructure.resource;

import com.taldezo.iam.elog.api.EDefaultLogType;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.health.infrastructure.HealthCheckWireFormat;
import com.taldezo.iam.health.infrastructure.service.ModuleReadinessService;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.IOException;

@Path("/ready")
public final class LoginReadinessResource {

    private static final ELogger LOG = ELoggerFactory.getLogger(LoginReadinessResource.class);

    /**
     * A Provider defers the lookup to each call, which fits the request scope the service is bound
     * in.
     */
    private final Provider<ModuleReadinessService> service;

    @Inject
    public LoginReadinessResource(Provider<ModuleReadinessService> service) {
        this.service = service;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response checkReadiness() {
        // Exceptions thrown by checkAll are not caught here and propagate to the caller.
        HealthCheckWireFormat result = service.get().checkAll();
        try {
            // The status is 200 whatever the checks report; the outcome appears only in the JSON
            // body.
            return Response.ok().entity(result.toJson()).build();
        } catch (IOException e) {
            LOG.warn(EDefaultLogType.GENERIC_LOG_TYPE, "Failed to produce readiness check response", e);
            return Response.serverError().build();
        }
    }
}
