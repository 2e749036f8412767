/*
 * Serves the interactive selection step of a public self-service flow under the selection path.
 * The InteractiveSelection step is fetched from its provider in each request. retrieveOptions asks
 * the step for the available options and converts the flow result into a collection document with
 * one entry per option, identified by its name. selectOption wraps the path id as an Option, asks
 * the step to select it and returns whatever FlowResultMapper builds. The listing endpoint is
 * deprecated because the same options travel as an additional attribute with the
 * SELECTION_REQUIRED next step, so a client can select without listing first.
 */
package com.taldezo.iam.publicselfservice.infrastructure.resource;

import com.taldezo.iam.flow.api.domain.model.flow.FlowResult;
import com.taldezo.iam.flow.api.domain.model.selection.Option;
import com.taldezo.iam.flow.api.infrastructure.mapper.FlowResultMapper;
import com.taldezo.iam.flow.application.configuration.selection.step.SelectionOptions;
import com.taldezo.iam.flow.domain.model.selection.step.InteractiveSelection;
import com.taldezo.iam.flow.infrastructure.mapper.FlowResultToCollectionDocumentMapper;
import com.taldezo.iam.publicselfservice.api.infrastructure.generated.transfer.response.PublicSelfServiceFlowResultDataResourceDocument;
import com.taldezo.iam.publicselfservice.infrastructure.generated.transfer.PublicSelfServiceSelectionOptionDataCollectionDocument;
import com.taldezo.iam.publicselfservice.infrastructure.transfer.PublicSelfServiceSelectionOptionData;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.validation.constraints.Size;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import ma.glasnost.orika.MapperFacade;

/**
 * Endpoints resolve to selection/options/retrieve and selection/options/{id}/select.
 */
@Path("selection")
public final class PublicSelfServiceInteractiveSelectionResource {

	/**
	 * Fetched with get() inside each endpoint, so the selection step is looked up when the request
	 * runs.
	 */
	private final Provider<InteractiveSelection> selection;
	private final FlowResultMapper mapper;
	/**
	 * Passed with FlowResultMapper into the collection-document mapper used by retrieveOptions;
	 * selectOption does not use it.
	 */
	private final MapperFacade mapperFacade;

	@Inject
	public PublicSelfServiceInteractiveSelectionResource(Provider<InteractiveSelection> selection, FlowResultMapper mapper, MapperFacade mapperFacade) {
		this.selection = selection;
		this.mapper = mapper;
		this.mapperFacade = mapperFacade;
	}

	/**
	 * Marked deprecated both by the Java annotation and in the generated API text, since the
	 * options also arrive with the SELECTION_REQUIRED next step.
	 */
	@ApiResponse(
			responseCode = "200",
			description = "Available selection options retrieved.",
			content = {
					@Content(
							mediaType = "application/vnd.api+json",
							schema = @Schema(implementation = PublicSelfServiceSelectionOptionDataCollectionDocument.class)
					),
					@Content(
							mediaType = MediaType.APPLICATION_JSON,
							schema = @Schema(implementation = PublicSelfServiceSelectionOptionDataCollectionDocument.class)
					)
			}
	)
	@Operation(
			tags = "Flow Control",
			summary = "List options",
			description = """
					> [!caution]
					> This endpoint is deprecated. The selection options are returned as
					<a href="#additionalPublicSelfServiceAttributes">additional attribute</a> with the <tt>SELECTION_REQUIRED</tt> next step code.
					<p>Retrieves the available options the user can choose from to proceed in the public self-service process.</p>
					<div class="iam-resource-return">The available options.</div>"""
	)
	@Deprecated
	@POST
	@Path("options/retrieve")
	@Produces({"application/vnd.api+json", "application/json;qs=0.9"})
	public Response retrieveOptions() {
		// The mapping below treats this result's data as SelectionOptions.
		FlowResult result = selection.get().getOptions();

		// The collection mapper converts each option to PublicSelfServiceSelectionOptionData and
		// uses Option::getName as each entry's identifier string. Two options with the same name
		// would therefore get the same identifier.
		return FlowResultToCollectionDocumentMapper.flowResultDataToCollectionDocumentMapper(mapper, mapperFacade)
				.map(result,
						SelectionOptions.class,
						PublicSelfServiceSelectionOptionData.class,
						Option::getName);
	}

	/**
	 * Option ids may be up to 1000 characters, far more than the 30 allowed for flow and step ids.
	 * A 400 SELECTION_FAILED returns the client to SELECTION_REQUIRED.
	 */
	@ApiResponses({
			@ApiResponse(
					responseCode = "200",
					description = "Selected the chosen step and requires next step actions.",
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
							<td>SELECTION_FAILED</td>
							<td>The selected option is not available.</td>
							</tr>
							</table>
							</div>
							<br>Possible next step: <tt>SELECTION_REQUIRED</tt> (as documented <a href="#nextPublicSelfServiceStepCodes">here</a>).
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
			summary = "Select option",
			description = """
					Selects the given option if available.
					<div class="iam-resource-return">The selected next step or an error if the option is invalid.</div>"""
	)
	@POST
	@Path("options/{id}/select")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces({"application/vnd.api+json", "application/json;qs=0.9"})
	public Response selectOption(@Parameter(description = "option to select.") @PathParam("id") @Size(min = 1, max = 1000) String id) {
		// Option.of builds the option from the raw path value. Whether it is available is checked
		// by the selection step, not here.
		FlowResult result = selection.get().select(Option.of(id));
		// As with the other flow endpoints, the mapper alone turns the FlowResult into the HTTP
		// response.
		return mapper.toResponse(result);
	}
}
