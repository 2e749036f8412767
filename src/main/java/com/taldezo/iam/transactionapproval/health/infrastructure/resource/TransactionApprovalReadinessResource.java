/*
 * Serves GET /ready for internal readiness probes. It runs all readiness checks through
 * ModuleReadinessService and returns the combined result as JSON. The service is looked up through
 * a Provider on each call, so this resource holds no per-request state while the service lives in
 * request scope. The Swagger annotations mark the operation as internal through the x-internal
 * extension and document its 200 and 500 responses.
 */
package com.taldezo.iam.transactionapproval.health.infrastructure.resource;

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
 * Endpoint to supply internal readiness probes.
 */
@Path("/ready")
public final class TransactionApprovalReadinessResource {
	private static final ELogger LOG = ELoggerFactory.getLogger(TransactionApprovalReadinessResource.class);
	/**
	 * A Provider rather than a direct instance, because the bound service is request-scoped and
	 * must be fetched fresh inside each call.
	 */
	private final Provider<ModuleReadinessService> service;

	@Inject
	public TransactionApprovalReadinessResource(Provider<ModuleReadinessService> service) {
		this.service = service;
	}

	@ApiResponses({
			@ApiResponse(responseCode = "200",
					description = "Readiness checks successfully executed.",
					content = @Content(mediaType = MediaType.APPLICATION_JSON,
							schema = @Schema(implementation = HealthCheckWireFormatData.class))
			),
			@ApiResponse(responseCode = "500", description = "Unexpected error while checking readiness."),
	})
	@GET
	@Operation(
			summary = "Check readiness",
			description = "Internal health check endpoint that reports the readiness status of the Transaction Approval module."
					              + "\n<div class=\"iam-resource-return\">Whether the Transaction Approval readiness status is \"UP\" or \"DOWN\".</div>",
			extensions = @Extension(properties = @ExtensionProperty(name = "x-internal", value = "true")))
	@Produces(MediaType.APPLICATION_JSON)
	public Response checkReadiness() {
		// The checks run before serialization, and any exception they throw is not caught here.
		// Whatever the checks report, including DOWN, is sent with status 200. Only a failure to
		// write the JSON changes the status.
		HealthCheckWireFormat result = service.get().checkAll();
		try {
			return Response.ok().entity(result.toJson()).build();
		} catch (IOException e) {
			// A serialization IOException is logged as a warning and answered with an empty 500
			// response, which is the documented error case.
			LOG.warn(EDefaultLogType.GENERIC_LOG_TYPE, "Failed to produce readiness check response", e);
			return Response.serverError().build();
		}
	}
}
