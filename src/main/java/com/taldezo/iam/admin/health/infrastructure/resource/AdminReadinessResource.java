/*
 * Serves GET /ready by running the readiness checks through ModuleReadinessService.checkAll and
 * returning the JSON result. The service is bound per request, so the resource holds a Provider
 * and asks it for the current request's instance on each call instead of keeping one instance from
 * construction.
 */
package com.taldezo.iam.admin.health.infrastructure.resource;

import com.taldezo.iam.common.infrastructure.transfer.documentation.response.HealthCheckWireFormatData;
import com.taldezo.iam.elog.api.EDefaultLogType;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.health.infrastructure.HealthCheckWireFormat;
import com.taldezo.iam.health.infrastructure.service.ModuleReadinessService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.extensions.Extension;
import io.swagger.v3.oas.annotations.extensions.ExtensionProperty;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.IOException;

/**
 * Endpoint for checking Adminapp readiness.
 */
@Path("/ready")
public final class AdminReadinessResource {
    private static final ELogger LOG = ELoggerFactory.getLogger(AdminReadinessResource.class);

    private final Provider<ModuleReadinessService> service;

    @Inject
    public AdminReadinessResource(final Provider<ModuleReadinessService> service) {
        this.service = service;
    }

    /**
     * The x-internal extension property flags this operation as internal in the generated OpenAPI
     * description.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Operation(
            summary = "Check readiness status",
            description = """
                    Internal health check endpoint that reports the readiness status of the Adminapp module.
                    <div class="iam-resource-return">Whether the Adminapp readiness status is \"UP\" or \"DOWN\".</div>""",
            extensions = @Extension(properties = @ExtensionProperty(name = "x-internal", value = "true")))
    @ApiResponses({
            @ApiResponse(
                    responseCode = "200",
                    description = "Readiness checks successfully executed.",
                    content = @Content(
                            mediaType = MediaType.APPLICATION_JSON,
                            schema = @Schema(implementation = HealthCheckWireFormatData.class))
            ),
            @ApiResponse(
                    responseCode = "500",
                    description = "Unexpected error while checking readiness."
            )
    })
    public Response checkReadiness() {
        // A DOWN result is still returned with status 200. Only a failure to serialize the result
        // turns into a 500.
        final HealthCheckWireFormat result = service.get().checkAll();
        try {
            // The JSON string is built inside the try so that an IOException from toJson can be
            // caught before any response exists.
            return Response.ok().entity(result.toJson()).build();
        } catch (final IOException e) {
            // The cause is logged, and the client gets a 500 with no body, matching the documented
            // error response.
            LOG.warn(EDefaultLogType.GENERIC_LOG_TYPE, "Failed to produce readiness check response", e);

            return Response.serverError().build();
        }
    }
}
