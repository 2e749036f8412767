/*
 * Exposes endpoints to list the steps an interactive goto may jump to in the technical client
 * registration flow and to jump to one of them. Each request obtains the InteractiveGoto domain
 * object through an injected provider and makes one call on it. The list is turned into a
 * collection document through a mapper built from FlowResultMapper and the Orika MapperFacade,
 * while the jump result goes directly through FlowResultMapper.
 */
package com.taldezo.iam.techclientreg.infrastructure.resource;

import com.taldezo.iam.flow.api.domain.model.flow.FlowResult;
import com.taldezo.iam.flow.api.domain.model.step.StepId;
import com.taldezo.iam.flow.api.infrastructure.mapper.FlowResultMapper;
import com.taldezo.iam.flow.domain.model.InteractiveGotoTargetCollection;
import com.taldezo.iam.flow.domain.model.step.InteractiveGoto;
import com.taldezo.iam.flow.infrastructure.mapper.FlowResultToCollectionDocumentMapper;
import com.taldezo.iam.techclientreg.api.infrastructure.generated.transfer.response.TechClientRegFlowResultDataResourceDocument;
import com.taldezo.iam.techclientreg.infrastructure.generated.transfer.response.TechClientRegGotoTargetAttributesDataCollectionDocument;
import com.taldezo.iam.techclientreg.infrastructure.transfer.response.TechClientRegGotoTargetAttributesData;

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
 * Both endpoints use POST and offer JSON:API and plain JSON, with plain JSON ranked lower by its
 * qs=0.9 factor.
 */
@Path("goto-targets")
public final class TechClientRegInteractiveGotoResource {

	/**
	 * Resolved per request via get(), so the domain object follows its binding's scope rather than
	 * being captured at construction.
	 */
	private final Provider<InteractiveGoto> interactiveGoto;
	/**
	 * Used both to build the collection mapper in retrieve and to convert the doGoto result.
	 */
	private final FlowResultMapper mapper;
	/**
	 * Needed only by retrieve, for copying each target into TechClientRegGotoTargetAttributesData.
	 */
	private final MapperFacade mapperFacade;

	/**
	 * Nothing is resolved from the provider here; lookup waits until an endpoint is called.
	 */
	@Inject
	public TechClientRegInteractiveGotoResource(Provider<InteractiveGoto> interactiveGoto,
												FlowResultMapper mapper,
												MapperFacade mapperFacade) {
		this.interactiveGoto = interactiveGoto;
		this.mapper = mapper;
		this.mapperFacade = mapperFacade;
	}

	/**
	 * Retrieves possible targets of an interactive goto.
	 */
	@POST
	@Path("retrieve")
	@ApiResponse(
			responseCode = "200",
			description = "The information has been successfully returned.",
			content = {
					@Content(
							mediaType = "application/vnd.api+json",
							schema = @Schema(implementation = TechClientRegGotoTargetAttributesDataCollectionDocument.class)
					),
					@Content(
							mediaType = "application/json",
							schema = @Schema(implementation = TechClientRegGotoTargetAttributesDataCollectionDocument.class)
					)
			})
	@Operation(
			tags = "Flow Control",
			summary = "List goto steps",
			description = "Retrieves possible target steps of an interactive goto.\n"
					+ "<div class=\"iam-resource-return\">A list of target steps.</div>"
	)
	@Produces({"application/vnd.api+json", "application/json;qs=0.9"})
	public Response retrieve() {
		// Listing targets is a separate call from doGoto; the returned FlowResult is reshaped into
		// a collection rather than sent through mapper.toResponse.
		FlowResult result = interactiveGoto.get().retrieveGotoTargets();
		// The target step ID of each InteractiveGotoTarget becomes the resource id. Any other
		// element type throws ClassCastException.
		return FlowResultToCollectionDocumentMapper.flowResultDataToCollectionDocumentMapper(mapper, mapperFacade).map(result, InteractiveGotoTargetCollection.class,
				TechClientRegGotoTargetAttributesData.class,
				element -> element.getTargetStepId().getStepId());
	}

	/**
	 * Jumps the flow to the given step and returns the resulting next step or an error.
	 */
	@POST
	@Path("{stepId}/goto")
	@ApiResponses({
			// On GOTO_FAILED the next step stays as it was before the call, so the client can pick
			// another target from retrieve.
			@ApiResponse(
					responseCode = "200",
					description = "Technical client registration successful or further steps required.",
					content = {
							@Content(
									mediaType = "application/vnd.api+json",
									schema = @Schema(implementation = TechClientRegFlowResultDataResourceDocument.class)
							),
							@Content(
									mediaType = "application/json",
									schema = @Schema(implementation = TechClientRegFlowResultDataResourceDocument.class)
							)
					}),
			@ApiResponse(
					responseCode = "400",
					description = "<div class=\"iam-error-code\"><table>\n"
							+ "<tr>\n<td>GOTO_FAILED</td>\n<td>The selected step ID is not available.</td>\n</tr>\n"
							+ "</table>\n</div>\n"
							+ "<br>Possible next step: always the same as before the goto call.\n",
					content = {
							@Content(
									mediaType = "application/vnd.api+json",
									schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")
							),
							@Content(
									mediaType = "application/json",
									schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")
							)
					})
	})
	@Operation(
			tags = "Flow Control",
			summary = "Go to step",
			description = "Go to the selected flow step.\n"
					+ "<div class=\"iam-resource-return\">The required next step action or an error if the step ID is invalid.</div>"
	)
	@Produces({"application/vnd.api+json", "application/json;qs=0.9"})
	public Response doGoto(@Size(min = 1,
								 max = 30)
						 @Parameter(description = "The goto target's step ID.")
						 @PathParam("stepId") String stepId) {
		// The raw path value becomes a StepId with no check in this method; whether it is a valid
		// target is decided by doGoto, matching the documented GOTO_FAILED case. The parameter
		// declares a 1 to 30 character @Size bound.
		FlowResult result = interactiveGoto.get().doGoto(new StepId(stepId));
		// Same conversion as the other flow-control endpoints, so success and error results share
		// one response format.
		return mapper.toResponse(result);
	}

}
