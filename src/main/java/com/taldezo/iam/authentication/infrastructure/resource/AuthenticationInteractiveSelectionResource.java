/*
 * Serves the selection endpoints: one lists the options the current flow offers, and the other
 * picks one of them. Each call gets an InteractiveSelection from its Provider and asks it for a
 * FlowResult. That result is then rendered through the shared mappers, either as a JSON:API
 * collection of SelectionOptionData or as a regular flow response. The listing endpoint is marked
 * deprecated both in Java and in its OpenAPI text. According to that text, clients should read the
 * options from the additional attributes that come with the SELECTION_REQUIRED next step instead.
 */
package com.taldezo.iam.authentication.infrastructure.resource;

import com.taldezo.iam.authentication.infrastructure.generated.transfer.response.SelectionOptionDataCollectionDocument;
import com.taldezo.iam.authentication.infrastructure.transfer.response.SelectionOptionData;
import com.taldezo.iam.flow.api.domain.model.flow.FlowResult;
import com.taldezo.iam.flow.api.domain.model.selection.Option;
import com.taldezo.iam.flow.api.infrastructure.mapper.FlowResultMapper;
import com.taldezo.iam.flow.application.configuration.selection.step.SelectionOptions;
import com.taldezo.iam.flow.auth.api.infrastructure.generated.transfer.response.AuthenticationFlowResultDataResourceDocument;
import com.taldezo.iam.flow.domain.model.selection.step.InteractiveSelection;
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
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import ma.glasnost.orika.MapperFacade;

/**
 * Rest endpoint for the interactive selection.
 */
@Path("selection")
public final class AuthenticationInteractiveSelectionResource {
	/**
	 * Looked up with get() on each request, so the selection used is the one the provider supplies
	 * at call time, not a single instance fixed at construction.
	 */
	private final Provider<InteractiveSelection> selection;
	/**
	 * Renders flow results as responses for option selection, and is also passed into the
	 * collection mapper used by the option listing.
	 */
	private final FlowResultMapper mapper;
	/**
	 * Orika facade the collection mapper uses to convert each domain Option into
	 * SelectionOptionData.
	 */
	private final MapperFacade mapperFacade;

	@Inject
	public AuthenticationInteractiveSelectionResource(Provider<InteractiveSelection> selection, FlowResultMapper mapper,
													  MapperFacade mapperFacade) {
		this.selection = selection;
		this.mapper = mapper;
		this.mapperFacade = mapperFacade;
	}

	/**
	 * Still works even though it is deprecated. It fetches the options as a FlowResult and tells
	 * the collection mapper that the data is SelectionOptions and that each element becomes
	 * SelectionOptionData. The Option::getName reference sets each entry's id to the option name.
	 * For example, an option named "email" is listed with id "email", which is the string a client
	 * would put in options/{id}/select.
	 */
	@POST
	@Path("options/retrieve")
	@Deprecated
	@ApiResponse(responseCode = "200", description = "Available selection options retrieved.",
		content = {
			@Content(mediaType = "application/vnd.api+json",
				schema = @Schema(implementation = SelectionOptionDataCollectionDocument.class)),
			@Content(mediaType = "application/json",
				schema = @Schema(implementation = SelectionOptionDataCollectionDocument.class))
		})
	@Operation(
		summary = "List options",
		tags = "Flow Control",
		description = """
			> [!caution]
			> This endpoint is deprecated. The selection options are returned as <a href="#additionalAuthAttributes">additional attribute</a> with the <tt>SELECTION_REQUIRED</tt> next step code.
			<p>Retrieves the available options the user can choose from to proceed in the authentication process.</p>
			<div class="iam-resource-return">The available options.</div>"""
	)
	@Produces({"application/vnd.api+json", "application/json;qs=0.9"})
	public Response retrieveOptions() {
		FlowResult result = selection.get().getOptions();
		return FlowResultToCollectionDocumentMapper.flowResultDataToCollectionDocumentMapper(mapper, mapperFacade)
			.map(result, SelectionOptions.class, SelectionOptionData.class, Option::getName);
	}

	@POST
	@Path("options/{id}/select")
	@ApiResponses({
		@ApiResponse(responseCode = "200", description = "Selected the chosen step and requires next step actions.",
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
				<td>SELECTION_FAILED</td>
				<td>The selected option is not available.</td>
				</tr>
				</table>
				</div>
				<br>Possible next step: <tt>SELECTION_REQUIRED</tt> (as documented <a href="#nextAuthStepCodes">here</a>).
				""",
			content = {
				@Content(mediaType = "application/vnd.api+json",
					schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")
				),
				@Content(mediaType = "application/json",
					schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
			})
	})
	@Operation(summary = "Select option", tags = "Flow Control", description = """
		Selects the given option if available.
		<div class="iam-resource-return">The selected next step or an error if the option is invalid.</div>""")
	@Produces({"application/vnd.api+json", "application/json;qs=0.9"})
	@Consumes("application/json")
	public Response selectOption(@Parameter(description = "option to select.")
								 @Size(min = 1, max = 1000)
								 @PathParam("id") String id) {
		FlowResult result = selection.get().select(Option.of(id));
		return mapper.toResponse(result);
	}

}
