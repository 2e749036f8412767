/*
 * Serves the interactive goto step of a public self-service flow through two POST endpoints under
 * goto-targets. Each endpoint fetches the InteractiveGoto step from its provider at request time.
 * retrieve asks the step for its reachable target steps and converts that flow result into a
 * collection document of goto-target attributes. doGoto asks the step to jump to one step id and
 * lets FlowResultMapper build the response. The two endpoints share no state of their own beyond
 * the injected mapper and Orika facade.
 */
package com.taldezo.iam.publicselfservice.infrastructure.resource;

import com.taldezo.iam.flow.api.domain.model.flow.FlowResult;
import com.taldezo.iam.flow.api.domain.model.step.StepId;
import com.taldezo.iam.flow.api.infrastructure.mapper.FlowResultMapper;
import com.taldezo.iam.flow.domain.model.InteractiveGotoTargetCollection;
import com.taldezo.iam.flow.domain.model.step.InteractiveGoto;
import com.taldezo.iam.flow.infrastructure.mapper.FlowResultToCollectionDocumentMapper;
import com.taldezo.iam.publicselfservice.api.infrastructure.generated.transfer.response.PublicSelfServiceFlowResultDataResourceDocument;
import com.taldezo.iam.publicselfservice.infrastructure.generated.transfer.PublicSelfServiceGotoTargetAttributesDataCollectionDocument;
import com.taldezo.iam.publicselfservice.infrastructure.transfer.PublicSelfServiceGotoTargetAttributesData;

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
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import ma.glasnost.orika.MapperFacade;

/**
 * Endpoints resolve to goto-targets/retrieve and goto-targets/{stepId}/goto.
 */
@Path("goto-targets")
public final class PublicSelfServiceInteractiveGotoResource {

	/**
	 * Fetched with get() in each endpoint, so the step is resolved when the request runs, not when
	 * the resource is built.
	 */
	private final Provider<InteractiveGoto> interactiveGoto;
	private final FlowResultMapper mapper;
	/**
	 * Passed together with the FlowResultMapper to build the collection-document mapper in
	 * retrieve; doGoto does not use it.
	 */
	private final MapperFacade mapperFacade;

	@Inject
	public PublicSelfServiceInteractiveGotoResource(Provider<InteractiveGoto> interactiveGoto, FlowResultMapper mapper, MapperFacade mapperFacade) {
		this.interactiveGoto = interactiveGoto;
		this.mapper = mapper;
		this.mapperFacade = mapperFacade;
	}

	/**
	 * retrieve answers with a collection document, unlike doGoto, which returns the single
	 * flow-result document.
	 */
	@ApiResponse(
			responseCode = "200",
			description = "The information has been successfully returned.",
			content = {
					@Content(
							mediaType = "application/vnd.api+json",
							schema = @Schema(implementation = PublicSelfServiceGotoTargetAttributesDataCollectionDocument.class)
					),
					@Content(
							mediaType = MediaType.APPLICATION_JSON,
							schema = @Schema(implementation = PublicSelfServiceGotoTargetAttributesDataCollectionDocument.class)
					)
			}
	)
	@Operation(
			tags = "Flow Control",
			summary = "List goto steps",
			description = """
					Retrieves possible target steps of an interactive goto.
					<div class="iam-resource-return">A list of target steps.</div>"""
	)
	@POST
	@Path("retrieve")
	@Produces({"application/vnd.api+json", "application/json;qs=0.9"})
	public Response retrieve() {
		// The mapping below treats this result's data as an InteractiveGotoTargetCollection.
		FlowResult result = interactiveGoto.get().retrieveGotoTargets();

		// Builds the collection mapper from the flow-result mapper and the Orika facade, then maps
		// the result. The collection class names the source data, and
		// PublicSelfServiceGotoTargetAttributesData is the per-entry target type. The lambda
		// reduces each entry to its target step's plain id string, which serves as that entry's
		// identifier.
		return FlowResultToCollectionDocumentMapper.flowResultDataToCollectionDocumentMapper(mapper, mapperFacade)
				.map(result,
						InteractiveGotoTargetCollection.class,
						PublicSelfServiceGotoTargetAttributesData.class,
						e -> e.getTargetStepId().getStepId());
	}

	/**
	 * A 400 GOTO_FAILED leaves the flow on the step it was on before the call, and stepId is
	 * bounded to 1 to 30 characters.
	 */
	@ApiResponses({
			@ApiResponse(
					responseCode = "200",
					description = "Public self-service flow successful or further steps required.",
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
							<td>GOTO_FAILED</td>
							<td>The selected step ID is not available.</td>
							</tr>
							</table>
							</div>
							<br>Possible next step: always the same as before the goto call.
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
			)
	})
	@Operation(
			tags = "Flow Control",
			summary = "Go to step",
			description = """
					Go to the selected flow step.
					<div class="iam-resource-return">The required next step action or an error if the step ID is invalid.</div>"""
	)
	@POST
	@Path("{stepId}/goto")
	@Produces({"application/vnd.api+json", "application/json;qs=0.9"})
	public Response doGoto(@Parameter(description = "The goto target's step ID.") @PathParam("stepId") @Size(min = 1, max = 30) String stepId) {
		// The path segment is wrapped as a StepId and passed unchanged to doGoto. The step, not
		// this method, decides whether the id is an allowed target.
		FlowResult result = interactiveGoto.get().doGoto(new StepId(stepId));
		// No status is set in this method; the mapper alone turns the FlowResult into the HTTP
		// response.
		return mapper.toResponse(result);
	}
}
