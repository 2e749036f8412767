/*
 * Serves GET /ready by running every module readiness check and returning the combined result as
 * JSON. The readiness service is built per request by the readiness module and reached through a
 * Provider.
 */
package com.taldezo.iam.apipolicyservice.health.infrastructure.resource;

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

/**
 * Readiness endpoint.
 *
 * <p>Returns the module readiness check results as JSON body, or a server error if the response
 * cannot be produced.
 */
@Path("/ready")
public final class ApiPolicyServiceReadinessResource {

  private static final ELogger LOG = ELoggerFactory.getLogger(ApiPolicyServiceReadinessResource.class);

  /**
   * A Provider is held so that each get() call yields the request-scoped service for the current
   * request.
   */
  private final Provider<ModuleReadinessService> service;

  @Inject
  public ApiPolicyServiceReadinessResource(Provider<ModuleReadinessService> service) {
    this.service = service;
  }

  @GET
  @Produces(MediaType.APPLICATION_JSON)
  public Response checkReadiness() {
    HealthCheckWireFormat result = service.get().checkAll();

    // Only a failure to serialize is caught. It is logged as a warning and answered with status
    // 500 and no body, so the check results are lost for that call.
    try {
      return Response.ok().entity(result.toJson()).build();
    } catch (IOException e) {
      LOG.warn(
          EDefaultLogType.GENERIC_LOG_TYPE, "Failed to produce readiness check response", e);
      return Response.serverError().build();
    }
  }
}
