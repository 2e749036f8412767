/*
 * Serves two POST endpoints under goto-targets: one lists the steps an interactive goto can jump
 * to, and the other jumps to one of them. Each request gets an InteractiveGoto from its Provider,
 * calls it to obtain a FlowResult, and hands that result to the injected mappers to build the HTTP
 * response. The listing is turned into a JSON:API collection document whose entry ids are the
 * targets' step ids. The jump result goes straight through FlowResultMapper.toResponse. The class
 * keeps no request state of its own, since all three fields are set once in the constructor.
 */
package com.taldezo.iam.authentication.infrastructure.resource;

import com.taldezo.iam.authentication.infrastructure.generated.transfer.response.AuthenticationGotoTargetAttributesDataCollectionDocument;
import com.taldezo.iam.authentication.infrastructure.transfer.response.AuthenticationGotoTargetAttributesData;
import com.taldezo.iam.flow.api.domain.model.flow.FlowResult;
import com.taldezo.iam.flow.api.domain.model.flowcontrol.InteractiveGotoTarget;
import com.taldezo.iam.flow.api.domain.model.step.StepId;
import com.taldezo.iam.flow.api.infrastructure.mapper.FlowResultMapper;
import com.taldezo.iam.flow.auth.api.infrastructure.generated.transfer.response.AuthenticationFlowResultDataResourceDocument;
import com.taldezo.iam.flow.domain.model.InteractiveGotoTargetCollection;
import com.taldezo.iam.flow.domain.model.step.InteractiveGoto;
import com.taldezo.iam.flow.infrastructure.mapper.FlowResultToCollectionDocumentMapper;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.validation.constraints.Size;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import ma.glasnost.orika.MapperFacade;

/**
 * Rest endpoint for the interactive goto.
 */
@Path("goto-targets")
public final class AuthenticationInteractiveGotoResource {
	/**
	 * Resolved with get() inside each endpoint, not once at construction, so every call works on
	 * whatever instance the provider yields at that moment.
	 */
	private final Provider<InteractiveGoto> interactiveGoto;
	/**
	 * Used in both endpoints: directly to turn the goto result into a Response, and as an input
	 * when the collection mapper for the listing is built.
	 */
	private final FlowResultMapper mapper;
	/**
	 * Orika facade handed to the collection mapper so it can convert each domain target into
	 * AuthenticationGotoTargetAttributesData.
	 */
	private final MapperFacade mapperFacade;

	@Inject
	public AuthenticationInteractiveGotoResource(Provider<InteractiveGoto> interactiveGoto, FlowResultMapper mapper,
												 MapperFacade mapperFacade) {
		this.interactiveGoto = interactiveGoto;
		this.mapper = mapper;
		this.mapperFacade = mapperFacade;
	}

	/**
	 * The collection mapper is built from both injected mappers and told that the FlowResult data
	 * is an InteractiveGotoTargetCollection and that each element becomes
	 * AuthenticationGotoTargetAttributesData. The lambda gives each entry's id as the string
	 * inside the target's StepId. For example, a target whose step id is "otp" is listed with id
	 * "otp", and that is the value the goto endpoint below takes as its path segment.
	 */
	@POST
	@Path("retrieve")
	@Produces({"application/vnd.api+json", "application/json;qs=0.9"})
	@ApiResponse(responseCode = "200",
		description = "The information has been successfully returned.",
		content = {
			@Content(mediaType = "application/vnd.api+json",
				schema = @Schema(implementation = AuthenticationGotoTargetAttributesDataCollectionDocument.class)),
			@Content(mediaType = "application/json",
				schema = @Schema(implementation = AuthenticationGotoTargetAttributesDataCollectionDocument.class))
		}
	)
	@Operation(summary = "List steps", tags = "Flow Control",
		description = """
			Retrieves possible target steps of an interactive goto.
			<div class="iam-resource-return">A list of target steps.</div>"""
	)
	public Response retrieve() {
		FlowResult result = interactiveGoto.get().retrieveGotoTargets();
		return FlowResultToCollectionDocumentMapper.flowResultDataToCollectionDocumentMapper(mapper, mapperFacade)
			.map(result, InteractiveGotoTargetCollection.class, AuthenticationGotoTargetAttributesData.class,
				target -> target.getTargetStepId().getStepId()
			);
	}

	@POST
	@Path("{stepId}/goto")
	@Produces({"application/vnd.api+json", "application/json;qs=0.9"})
	@ApiResponses({
		@ApiResponse(responseCode = "200", description = "Authentication successful or further steps required.",
			content = {
				@Content(mediaType = "application/vnd.api+json",
					schema = @Schema(implementation = AuthenticationFlowResultDataResourceDocument.class)),
				@Content(mediaType = "application/json",
					schema = @Schema(implementation = AuthenticationFlowResultDataResourceDocument.class))
			}),
		@ApiResponse(responseCode = "400",
			description = """
				<div class="iam-error-code"><table>
				<tr>
				<td>GOTO_FAILED</td>
				<td>The selected step ID is not available.</td>
				</tr>
				</table>
				</div>
				<br>Possible next step: always the same as before the goto call.
				""",
			content = {
				@Content(mediaType = "application/vnd.api+json",
					schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")
				),
				@Content(mediaType = "application/json",
					schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
			})
	})
	@Operation(summary = "Go to step", tags = "Flow Control",
		description = """
			Go to the selected flow step.
			<div class="iam-resource-return">The required next step action or an error if the step ID is invalid.</div>""")
	public Response doGoto(
		@Parameter(description = "The goto target's step ID.")
		@Size(min = 1, max = 30)
		@PathParam("stepId") String stepId) {
		FlowResult result = interactiveGoto.get().doGoto(new StepId(stepId));
		return mapper.toResponse(result);
	}

}
