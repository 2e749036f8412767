/*
 * Serves GET /flow, reporting the Loginapp flow currently in progress. It asks
 * FlowInformationService for an optional FlowInformation and answers 404 through ErrorResponse
 * when none is present. Otherwise the RestMapper converts the domain object to
 * FlowInformationData, which is wrapped in a JSON:API resource document whose ID is the flow's own
 * ID.
 */
package com.taldezo.iam.login.rest.infrastructure.resource.pub;

import ch.ergon.restal.jsonapi.document.data.ResourceDocument;
import ch.ergon.restal.jsonapi.document.data.ResourceObject;

import com.taldezo.iam.base.infrastructure.error.ErrorResponse;
import com.taldezo.iam.base.infrastructure.mapper.entity.RestMapper;
import com.taldezo.iam.common.api.infrastructure.annotation.DisableResponseDelay;
import com.taldezo.iam.common.api.infrastructure.annotation.RequiresWritableSession;
import com.taldezo.iam.flow.domain.model.FlowInformation;
import com.taldezo.iam.flow.shared.application.service.FlowInformationService;
import com.taldezo.iam.login.rest.infrastructure.generated.transfer.FlowInformationDataResourceDocument;
import com.taldezo.iam.login.rest.infrastructure.transfer.FlowInformationData;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import java.util.Optional;

/**
 * Provides information about the currently active Loginapp flow.
 */
@Path("/")
public final class FlowInformationResource {

	/**
	 * Converts the domain FlowInformation into the FlowInformationData transfer object returned to
	 * clients.
	 */
	private final RestMapper restMapper;

	/**
	 * Resolved once per request in getCurrentFlowState; the resulting Optional is reused for both
	 * the mapping and the resource ID.
	 */
	private final Provider<FlowInformationService> flowInformationService;

	@Inject
	public FlowInformationResource(Provider<FlowInformationService> flowInformationService, RestMapper restMapper) {
		this.flowInformationService = flowInformationService;
		this.restMapper = restMapper;
	}

	@ApiResponses({ @ApiResponse(responseCode = "200",
		description = "The current flow information has been successfully returned.",
		content = { @Content(mediaType = "application/vnd.api+json", schema = @Schema(
			implementation = FlowInformationDataResourceDocument.class)),
			@Content(mediaType = "application/json", schema = @Schema(
				implementation = FlowInformationDataResourceDocument.class)) }),
		@ApiResponse(responseCode = "404", description = "No flow active.",
			content = { @Content(mediaType = "application/vnd.api+json",
				schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
				@Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#"
					+ "/components/schemas/ErrorDocumentResponse")) }) })
	@Operation(description = "Retrieves flow information. If any Loginapp flow is currently active, information\n"
		+ "about flow type, ID and next step is returned.\n"
		+ "<div class=\"iam-resource-return\">Flow type, ID and next action information about the current active flow.</div>",
		tags = { "Flow Control" }, summary = "Get flow info")
	@GET
	@Path("flow")
	@Produces({ "application/vnd.api+json", "application/json;qs=0.9" })
	@DisableResponseDelay
	@RequiresWritableSession
	public Response getCurrentFlowState() {
		final Optional<FlowInformation> flowInfos = flowInformationService.get().getFlowInformation();

		// An empty Optional means no flow is active; this is reported as 404, as documented in the
		// API responses above.
		if (flowInfos.isEmpty()) {
			return ErrorResponse.notFound().build().toResponse();
		} else {
			// flowInfos.get() is safe here only because the emptiness check above has already
			// returned in the empty case.
			final FlowInformationData data = restMapper.map(flowInfos.get(), FlowInformationData.class);
			final ResourceDocument<FlowInformationData> resource = ResourceObject
				.builder(flowInfos.get().getFlowId().getFlowId(), data).document();
			return Response.ok(resource).build();
		}
	}

}
