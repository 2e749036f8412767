/*
 * Starts and cancels a public self-service flow over two HTTP endpoints. Selecting a flow wraps
 * the path segment in a FlowId and passes it to the flow selection service. The shared
 * FlowResultMapper then turns the returned flow result into the HTTP response. Aborting reads the
 * caller's known identity from the principal and asks the termination service to abort. A helpdesk
 * entry is written only when that call reports an abort, and the reply is 204 either way. The flow
 * services and the principal are injected as Providers and fetched with get() inside the request
 * methods, not in the constructor.
 */
package com.taldezo.iam.publicselfservice.infrastructure.resource;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.common.api.infrastructure.annotation.DisableResponseDelay;
import com.taldezo.iam.common.api.infrastructure.annotation.DisableSystemAvailabilityCheck;
import com.taldezo.iam.common.domain.model.user.PrincipalInfo;
import com.taldezo.iam.flow.api.domain.model.flow.FlowId;
import com.taldezo.iam.flow.api.infrastructure.mapper.FlowResultMapper;
import com.taldezo.iam.flow.application.service.GenericFlowSelectionService;
import com.taldezo.iam.flow.application.service.flow.FlowTerminationService;
import com.taldezo.iam.log.api.helpdesk.HelpdeskLogger;
import com.taldezo.iam.publicselfservice.api.infrastructure.generated.transfer.response.PublicSelfServiceFlowResultDataResourceDocument;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.validation.constraints.Size;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.Optional;

/**
 * Mounted at the root, so the two endpoints resolve to flows/{flowId}/select and flow relative to
 * the application's base path.
 */
@Path("/")
public final class PublicSelfServiceFlowResource {

	/**
	 * Used only from abort, and only when a flow was actually aborted.
	 */
	private final HelpdeskLogger helpdeskLogger;
	/**
	 * Held as a provider so that abort fetches the principal when the request runs, not once when
	 * the resource is built.
	 */
	private final Provider<PrincipalInfo> principalInfo;
	/**
	 * Both flow services are held as providers, and only the endpoint that needs one calls get()
	 * on it.
	 */
	private final Provider<FlowTerminationService> flowTerminationService;
	private final Provider<GenericFlowSelectionService> flowSelectionService;
	/**
	 * Shared converter from a FlowResult to the HTTP Response; this resource never sets a status
	 * for selectFlow itself.
	 */
	private final FlowResultMapper mapper;

	@Inject
	public PublicSelfServiceFlowResource(HelpdeskLogger helpdeskLogger, Provider<PrincipalInfo> principalInfo,
			Provider<FlowTerminationService> flowTerminationService,
			Provider<GenericFlowSelectionService> flowSelectionService, FlowResultMapper mapper) {
		this.helpdeskLogger = helpdeskLogger;
		this.principalInfo = principalInfo;
		this.flowTerminationService = flowTerminationService;
		this.flowSelectionService = flowSelectionService;
		this.mapper = mapper;
	}

	@ApiResponses({
			@ApiResponse(
					responseCode = "200",
					description = "Public self-service flow selection successful.",
					content = {
							@Content(
									mediaType = "application/vnd.api+json",
									schema = @Schema(implementation = PublicSelfServiceFlowResultDataResourceDocument.class)
							),
							@Content(
									mediaType = MediaType.APPLICATION_JSON,
									schema = @Schema(implementation = PublicSelfServiceFlowResultDataResourceDocument.class)
							)
					}
			),
			@ApiResponse(
					responseCode = "400",
					description = """
							<div class="iam-error-code"><table>
							<tr>
							<td>UNEXPECTED_CALL</td>
							<td>A flow for another public self-service is already in progress.</td>
							</tr>
							</table>
							</div>
							""",
					content = {
							@Content(
									mediaType = "application/vnd.api+json",
									schema = @Schema(
											ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")
							),
							@Content(
									mediaType = MediaType.APPLICATION_JSON,
									schema = @Schema(
											ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")
							)
					}
			),
			@ApiResponse(
					responseCode = "403",
					description = """
							<div class="iam-error-code"><table>
							<tr>
							<td>FLOW_CONTINUATION_NOT_ALLOWED</td>
							<td>Not allowed to continue the flow with the provided token.</td>
							</tr>
							<tr>
							<td>FLOW_CONTINUATION_TOKEN_EXPIRED</td>
							<td>The token has expired and the flow cannot be continued.</td>
							</tr>
							<tr>
							<td>USER_NOT_FOUND</td>
							<td>The user associated with the flow was not found.</td>
							</tr>
							</table>
							</div>
							""",
					content = {
							@Content(
									mediaType = "application/vnd.api+json",
									schema = @Schema(
											ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")
							),
							@Content(
									mediaType = MediaType.APPLICATION_JSON,
									schema = @Schema(
											ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")
							)
					}
			),
			@ApiResponse(
					responseCode = "404",
					description = "No flow with the requested ID exists.",
					content = {
							@Content(
									mediaType = "application/vnd.api+json",
									schema = @Schema(
											ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")
							),
							@Content(
									mediaType = MediaType.APPLICATION_JSON,
									schema = @Schema(
											ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")
							)
					}
			)
	})
	@Operation(
			tags = "Flow Control",
			summary = "Select flow",
			description = """
					Selects a public self-service flow.
					<p>This endpoint can additionally be called with a flow continuation token attached as <tt>X-Flow-Continuation-Token</tt>
					header to the request. This token is interpreted by a "Flow Continuation Step" that is typically the first step of a public
					self-service flow. Such flows are initialized with the same data, e.g. user identity, as the flow that issued
					the continuation token.</p>
					<div class="iam-resource-return">A success response with a next step indicating the required next action.</div>"""
	)
	@POST
	@Path("/flows/{flowId}/select")
	@Produces({"application/vnd.api+json", "application/json;qs=0.9"})
	@DisableResponseDelay
	public Response selectFlow(
			@Parameter(description = "the ID of the selected flow as configured.") @PathParam("flowId") @Size(min = 1, max = 30)
			String flowId
	) {
		// The selection service is fetched only now, and the raw path string is wrapped as a
		// FlowId. This method reads no headers, so the X-Flow-Continuation-Token described in the
		// API text never passes through this code.
		GenericFlowSelectionService service = flowSelectionService.get();
		// No status is chosen here; the mapper decides the response, including the documented 400,
		// 403 and 404 cases, from what accessFlow returns.
		return mapper.toResponse(service.accessFlow(new FlowId(flowId)));
	}

	/**
	 * Only the 204 outcome is documented because abort replies 204 whether or not a flow was
	 * actually aborted.
	 */
	@ApiResponse(
			responseCode = "204",
			description = "Public self-service flow successfully terminated."
	)
	@Operation(
			tags = "Flow Control",
			summary = "Abort flow",
			description = """
					Aborts the current public self-service flow.
					<div class="iam-resource-return">response</div>"""
	)
	@DELETE
	@Produces({"application/vnd.api+json", "application/json;qs=0.9"})
	@DisableSystemAvailabilityCheck
	@DisableResponseDelay
	@Path("/flow")
	public Response abort() {
		// The user id is read before abortFlow runs, so the log entry carries the identity the
		// principal had while the flow was still active. Without a known identity the Optional is
		// empty and null is passed to the logger.
		Optional<UserId> userId = principalInfo.get().getKnownIdentity().map(UserIdentity::id);
		// abortFlow reports whether something was aborted, and the helpdesk entry depends on it
		// being true, so a call with no running flow leaves no log line.
		if (flowTerminationService.get().abortFlow()) {
			helpdeskLogger.log(userId.orElse(null), "Public self-service flow aborted");
		}
		// The reply is an empty 204 in both branches, so repeated DELETE calls look the same to
		// the client.
		return Response.noContent().build();
	}
}
