/*
 * Serves updates and deletes for one plan usage addressed by the id in the path. The update path
 * first checks the path id against the request document and loads the entity. It then copies only
 * the attributes the client sent onto the loaded object and saves it. The saved result is mapped
 * to a JSON:API resource document; a name clash becomes a validation error on "name". Delete
 * checks that the entity exists before removing it and answers with an empty 204. The service is
 * fetched from its provider on each use rather than kept in a field.
 */
package com.taldezo.iam.admin.infrastructure.resource.prot.techclient;

import ch.ergon.restal.jsonapi.document.data.ResourceDocument;
import ch.ergon.restal.jsonapi.document.request.RequestDocument;

import com.taldezo.iam.admin.infrastructure.generated.transfer.response.techclient.PlanUsageDataResourceDocument;
import com.taldezo.iam.admin.infrastructure.transfer.request.techclient.PlanUsageUpdateRequest;
import com.taldezo.iam.admin.infrastructure.transfer.response.techclient.PlanUsageData;
import com.taldezo.iam.base.api.domain.model.exception.EntityNotUniqueException;
import com.taldezo.iam.base.api.domain.model.validation.GenericError;
import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.base.infrastructure.error.ErrorResponse;
import com.taldezo.iam.base.infrastructure.mapper.ValidationToErrorMapper;
import com.taldezo.iam.base.infrastructure.mapper.entity.RestMapper;
import com.taldezo.iam.common.infrastructure.validation.JsonApiUpdateResourceIdValidator;
import com.taldezo.iam.techclient.admin.application.service.PlanUsageService;
import com.taldezo.iam.techclient.admin.domain.model.PlanUsage;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.PATCH;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.Optional;

/**
 * Both endpoints below share this template, so the id always comes from the same path segment.
 */
@Path("/plan-usages/{id}")
public class PlanUsageResource {

	/**
	 * Held as a Provider and resolved through planUsageService() each time a method needs it, so
	 * one request may call get() more than once.
	 */
	private final Provider<PlanUsageService> planUsageService;
	/**
	 * Used only by updatePlanUsage, to compare the path id with the id carried in the request
	 * document.
	 */
	private final JsonApiUpdateResourceIdValidator idValidator;
	private final RestMapper restMapper;
	private final ValidationToErrorMapper errorMapper;

	@Inject
	public PlanUsageResource(Provider<PlanUsageService> planUsageService, JsonApiUpdateResourceIdValidator idValidator,
		RestMapper restMapper, ValidationToErrorMapper errorMapper) {
		this.planUsageService = planUsageService;
		this.idValidator = idValidator;
		this.restMapper = restMapper;
		this.errorMapper = errorMapper;
	}

	//@formatter:off
	@ApiResponses({
			@ApiResponse(
					responseCode = "200",
					description = "The Plan-usage was updated.",
					content = {
							@Content(
									mediaType = "application/vnd.api+json",
									schema = @Schema(implementation = PlanUsageDataResourceDocument.class)
							),
							@Content(
									mediaType = MediaType.APPLICATION_JSON,
									schema = @Schema(implementation = PlanUsageDataResourceDocument.class)
							)
					}
			),
			@ApiResponse(
					responseCode = "404",
					description = "The Plan-usage does not exist.",
					content = {
							@Content(
									mediaType = "application/vnd.api+json",
									schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")
							),
							@Content(
									mediaType = MediaType.APPLICATION_JSON,
									schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")
							)
					}
			),
			@ApiResponse(
					responseCode = "409",
					description = "A Plan-usage with the given name does already exist for the associated subscription.",
					content = {
							@Content(
									mediaType = "application/vnd.api+json",
									schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")
							),
							@Content(
									mediaType = MediaType.APPLICATION_JSON,
									schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")
							)
					}
			)
	})
	@PATCH
	@Operation(
			summary = "Update plan usage",
			description = "Updates the Plan-usage.\n<div class=\"iam-resource-return\">The updated Plan-usage.</div>",
			tags = {"Technical Clients"}
	)
	@Consumes({"application/vnd.api+json", MediaType.APPLICATION_JSON})
	@Produces({"application/vnd.api+json", MediaType.APPLICATION_JSON + ";qs=0.9"})
	//@formatter:on
	public Response updatePlanUsage(
			@Parameter(
					description = "The ID of the Plan-usage."
			)
			@PathParam("id") String planUsageId,
			@Parameter(
					description = "The request containing Plan-usage attributes. Omitted attributes are left unchanged."
			)
			@NotNull @Valid RequestDocument<PlanUsageUpdateRequest> requestDocument
	) {

		// A present Optional is already a complete error Response and is returned unchanged; only
		// an empty Optional lets the update go on to the database lookup.
		Optional<Response> errorResponse = idValidator.validate(planUsageId, requestDocument);

		if (errorResponse.isPresent()) {
			return errorResponse.get();
		}

		// The raw path string is wrapped into a typed identity; an unknown id gives 404 before the
		// request attributes are read at all.
		Optional<PlanUsage> planUsage = planUsageService().findPlanUsage(PlanUsage.planUsageId(planUsageId));

		if (planUsage.isEmpty()) {
			return ErrorResponse.notFound().build().toResponse();
		}

		PlanUsageUpdateRequest request = requestDocument.getDataAttributes();

		// A document without an attributes section skips updatePlanUsage entirely and answers 200
		// with the stored state, so an empty PATCH has no side effect.
		if (request == null) {
			// no updates
			return planUsageResponseDocument(planUsage.get());
		} else {
			// applyChangedValues mutates the loaded entity in place and hands back the same
			// object.
			PlanUsage updatedPlanUsage = applyChangedValues(request, planUsage.get());
			try {
				// The local reference is replaced by what the service returns, so the response
				// shows the entity as the service produced it, not just the edited copy.
				updatedPlanUsage = planUsageService().updatePlanUsage(updatedPlanUsage);
			} catch (EntityNotUniqueException e) {
				// The same mapping as in PlanUsagesResource.create: a uniqueness conflict is
				// reported as one NOT_UNIQUE error on the "name" field.
				return errorMapper.mapToResponse(ValidationResult.singleError("name", GenericError.NOT_UNIQUE).getErrors());
			}
			return planUsageResponseDocument(updatedPlanUsage);
		}
	}

	/**
	 * Only Optionals that hold a value are written, which gives PATCH its "omitted means
	 * unchanged" rule. For example, a request with only rateLimit 50 sets the rate limit to 50 and
	 * keeps the stored name. If neither is present, the object is returned untouched but is still
	 * passed to updatePlanUsage.
	 */
	private PlanUsage applyChangedValues(PlanUsageUpdateRequest request, PlanUsage planUsage) {

		request.getName().ifPresent(planUsage::setName);
		request.getRateLimit().ifPresent(planUsage::setRateLimit);

		return planUsage;
	}

	/**
	 * Shared by both update branches; the entity is mapped to PlanUsageData and wrapped in a
	 * single-resource document with status 200.
	 */
	private Response planUsageResponseDocument(PlanUsage planUsage) {

		ResourceDocument<PlanUsageData> document = restMapper
				.forEntity(planUsage, PlanUsageData.class)
				.toResourceDocument();

		return Response.ok().entity(document).build();
	}

	//@formatter:off
	@ApiResponses({
			@ApiResponse(
					responseCode = "204",
					description = "The Plan-Usage has been deleted."
			),
			@ApiResponse(
					responseCode = "404",
					description = "The Plan-Usage does not exist.",
					content = {
							@Content(
									mediaType = "application/vnd.api+json",
									schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")
							),
							@Content(
									mediaType = MediaType.APPLICATION_JSON,
									schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")
							)
					}
			)
	})
	@DELETE
	@Operation(
			summary = "Delete plan usage",
			description =
					"Deletes the specified Plan-Usage.\n<div class=\"iam-resource-return\">A Response indicating whether the Plan-Usage has been successfully deleted or not.</div>",
			tags = {"Technical Clients"}
	)
	@Produces({ "application/vnd.api+json", MediaType.APPLICATION_JSON + ";qs=0.9" })
	//@formatter:on
	public Response delete(
			@Parameter(
					description = "The identifier of the Plan-Usage."
			)
			@PathParam("id") String id) {

		// The existence check runs first so that an unknown id yields 404 from here, whatever
		// deletePlanUsage itself would do with it; the id is converted again for the delete call.
		if (planUsageService().findPlanUsage(PlanUsage.planUsageId(id)).isEmpty()) {
			return ErrorResponse.notFound().build().toResponse();
		}
		planUsageService().deletePlanUsage(PlanUsage.planUsageId(id));
		// Success carries no body, matching the documented 204.
		return Response.noContent().build();
	}

	private PlanUsageService planUsageService() {
		return planUsageService.get();
	}
}
