/*
 * Exposes endpoints that list, activate and deactivate the dynamically switchable steps of the
 * current technical client registration flow. Each request gets the DynamicStepActivation domain
 * object from an injected provider, calls one operation on it and turns the returned FlowResult
 * into an HTTP response. Listing goes through a collection-document mapper built from the
 * FlowResultMapper and the Orika MapperFacade. Activation and deactivation pass the result
 * straight to FlowResultMapper. No state is kept between calls beyond the three injected
 * collaborators.
 */
package com.taldezo.iam.techclientreg.infrastructure.resource;

import com.taldezo.iam.flow.api.domain.model.flow.FlowResult;
import com.taldezo.iam.flow.api.domain.model.step.StepId;
import com.taldezo.iam.flow.api.infrastructure.mapper.FlowResultMapper;
import com.taldezo.iam.flow.domain.model.dynamicactivation.DynamicStepActivation;
import com.taldezo.iam.flow.domain.model.dynamicactivation.DynamicStepActivationCollection;
import com.taldezo.iam.flow.infrastructure.mapper.FlowResultToCollectionDocumentMapper;
import com.taldezo.iam.techclientreg.api.infrastructure.generated.transfer.response.TechClientRegFlowResultDataResourceDocument;
import com.taldezo.iam.techclientreg.infrastructure.generated.transfer.response.TechClientRegDynamicStepActivationDataCollectionDocument;
import com.taldezo.iam.techclientreg.infrastructure.transfer.response.TechClientRegDynamicStepActivationData;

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
 * All three endpoints under this path use POST, including the read-only retrieve. Each offers the
 * same two media types.
 */
@Path("dynamic-steps")
public final class TechClientRegDynamicStepActivationResource {

	/**
	 * A Provider rather than a direct instance, so the domain object is resolved on every get()
	 * call and follows the scope of its binding instead of being fixed when the resource is built.
	 */
	private final Provider<DynamicStepActivation> dynamicActivation;
	/**
	 * Shared by all three endpoints: it builds the collection mapper in retrieve and converts
	 * results directly in activate and deactivate.
	 */
	private final FlowResultMapper mapper;
	/**
	 * Only used by retrieve, where it is handed to the collection-document mapper for copying
	 * result elements into the transfer data class.
	 */
	private final MapperFacade mapperFacade;

	/**
	 * Constructor injection; the provider is not called here, so no DynamicStepActivation is
	 * looked up until a request arrives.
	 */
	@Inject
	public TechClientRegDynamicStepActivationResource(Provider<DynamicStepActivation> dynamicActivation,
													  FlowResultMapper mapper,
													  MapperFacade mapperFacade) {
		this.dynamicActivation = dynamicActivation;
		this.mapper = mapper;
		this.mapperFacade = mapperFacade;
	}

	/**
	 * Retrieves dynamic step activation information.
	 */
	@POST
	@Path("retrieve")
	@ApiResponse(
			responseCode = "200",
			description = "The information has been successfully returned.",
			content = {
					@Content(
							mediaType = "application/vnd.api+json",
							schema = @Schema(implementation = TechClientRegDynamicStepActivationDataCollectionDocument.class)
					),
					@Content(
							 mediaType = "application/json",
							 schema = @Schema(implementation = TechClientRegDynamicStepActivationDataCollectionDocument.class)
					)
	})
	@Operation(
			tags = "Flow Control",
			summary = "List dynamic steps",
			description = "Retrieves list of all steps that can be dynamically activated or deactivated on the current step.\n"
					+ "<div class=\"iam-resource-return\">A list of dynamic steps with their activation information.</div>"
	)
	@Produces({"application/vnd.api+json", "application/json;qs=0.9"})
	public Response retrieve() {
		// Unlike activate and deactivate, this result is not passed to mapper.toResponse but
		// reshaped into a collection document, one resource per element.
		FlowResult result = dynamicActivation.get().retrieveDynamicStepActivationInformation();
		// Every element of the result must be a DynamicStepActivationInformation, or a
		// ClassCastException is thrown. Its step ID string becomes the resource id in the collection
		// document.
		return FlowResultToCollectionDocumentMapper.flowResultDataToCollectionDocumentMapper(mapper, mapperFacade).map(result, DynamicStepActivationCollection.class,
				TechClientRegDynamicStepActivationData.class,
				element -> element.getStepId().getStepId());
	}

	/**
	 * Activates a step.
	 *
	 * @param stepId the step to activate.
	 */
	@POST
	@Path("{stepId}/activate")
	@ApiResponses({
			// The 400 description promises the flow's next step is unchanged after a failed
			// activation, so a client can retry from the same point.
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
							+ "<tr>\n<td>INVALID_STEP_ID</td>\n<td>The selected step ID is not available.</td>\n</tr>\n"
							+ "<tr>\n<td>STEP_ACTIVATION_NOT_ALLOWED</td>\n<td>The selected step cannot be activated.</td>\n</tr>\n"
							+ "</table>\n</div>\n"
							+ "<br>Possible next step: always the same as before the activate call.\n",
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
			summary = "Activate step",
			description = "Activates a flow step.\n"
					+ "<div class=\"iam-resource-return\">The required next step action or an error if the step ID is invalid "
					+ "or the step could not be activated.</div>"
	)
	@Produces({"application/vnd.api+json", "application/json;qs=0.9"})
	public Response activate(@Size(min = 1,
										 max = 30)
								 @Parameter(description = "The ID of the step to be activated.")
								 @PathParam("stepId") String stepId) {
		// The path string is wrapped in a StepId without any check here; whether the ID exists or
		// may be activated is left to activateStep and the mapping of its result. The @Size bound
		// of 1 to 30 characters is declared on the parameter for Bean Validation.
		FlowResult result = dynamicActivation.get().activateStep(new StepId(stepId));
		return mapper.toResponse(result);
	}

	/**
	 * Deactivates a step.
	 *
	 * @param stepId the step to deactivate.
	 */
	@POST
	@Path("{stepId}/deactivate")
	@ApiResponses({
			// Mirrors the activate endpoint's responses, with STEP_DEACTIVATION_NOT_ALLOWED in
			// place of the activation code.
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
							+ "<tr>\n<td>INVALID_STEP_ID</td>\n<td>The selected step ID is not available.</td>\n</tr>\n"
							+ "<tr>\n<td>STEP_DEACTIVATION_NOT_ALLOWED</td>\n<td>The selected step cannot be deactivated.</td>\n</tr>\n"
							+ "</table>\n</div>\n"
							+ "<br>Possible next step: always the same as before the deactivate call.\n",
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
			summary = "Deactivate step",
			description = "Deactivates a flow step.\n"
					+ "<div class=\"iam-resource-return\">The required next step action or an error if the step ID is invalid "
					+ "or the step could not be deactivated.</div>"
	)
	@Produces({"application/vnd.api+json", "application/json;qs=0.9"})
	public Response deactivate(@Size(min = 1,
										   max = 30)
								   @Parameter(description = "The ID of the step to be deactivated")
								   @PathParam("stepId") String stepId) {
		// Same path as activate: a fresh provider lookup, then the domain call decides success or
		// error.
		final FlowResult result = dynamicActivation.get().deactivateStep(new StepId(stepId));
		// The shared FlowResultMapper turns the result into the response, as for activate.
		return mapper.toResponse(result);
	}
}
