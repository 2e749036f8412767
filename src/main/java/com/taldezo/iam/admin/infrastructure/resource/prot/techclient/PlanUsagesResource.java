/*
 * Creates a plan usage under an existing subscription named in the request's relationships. The
 * request is checked in order: a client-supplied id is refused with 403, and the "subscription"
 * relationship is validated. The attributes are then read, and a missing attributes section throws
 * from extractAttributes rather than returning an error here. The service call adds the plan
 * usage; a duplicate name becomes a NOT_UNIQUE error on "name", and an unknown subscription
 * becomes 404. On success the new entity is returned as a JSON:API document with status 201 and a
 * Location built from the external base URI plus the generated id.
 */
package com.taldezo.iam.admin.infrastructure.resource.prot.techclient;

import ch.ergon.restal.jsonapi.document.data.ResourceDocument;
import ch.ergon.restal.jsonapi.document.request.RequestDocument;

import com.taldezo.iam.admin.infrastructure.generated.transfer.response.techclient.PlanUsageDataResourceDocument;
import com.taldezo.iam.admin.infrastructure.transfer.request.techclient.PlanUsageCreateRequest;
import com.taldezo.iam.admin.infrastructure.transfer.response.techclient.PlanUsageData;
import com.taldezo.iam.base.api.domain.model.exception.EntityNotFoundException;
import com.taldezo.iam.base.api.domain.model.exception.EntityNotUniqueException;
import com.taldezo.iam.base.api.domain.model.identity.Identity;
import com.taldezo.iam.base.api.domain.model.validation.GenericError;
import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.base.api.infrastructure.uri.ExternalUriInfo;
import com.taldezo.iam.base.infrastructure.error.ErrorResponse;
import com.taldezo.iam.base.infrastructure.mapper.ValidationToErrorMapper;
import com.taldezo.iam.base.infrastructure.mapper.entity.RestMapper;
import com.taldezo.iam.base.infrastructure.validation.RelationshipValidator;
import com.taldezo.iam.common.application.exception.RequestDocumentAttributesMissingException;
import com.taldezo.iam.common.infrastructure.resource.Resources;
import com.taldezo.iam.techclient.admin.application.service.PlanUsageAttributes;
import com.taldezo.iam.techclient.admin.application.service.PlanUsageService;
import com.taldezo.iam.techclient.admin.domain.model.PlanUsage;
import com.taldezo.iam.techclient.admin.domain.model.Subscription;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.ExampleObject;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.net.URI;

@Path("/plan-usages")
public class PlanUsagesResource {

	//@formatter:off
	private static final String PLAN_USAGE_CREATE_REQ_EXAMPLE = "" +
			"{\n" +
			"	\"data\": {\n" +
			"		\"type\": \"plan-usage\",\n" +
			"		\"attributes\": {\n" +
			"			\"name\": \"some-plan-usage\",\n" +
			"			\"rateLimit\": 100\n" +
			"		},\n" +
			"		\"relationships\": {\n" +
			"			\"subscription\": {\n" +
			"				\"data\": {\n" +
			"					\"type\": \"subscription\",\n" +
			"					\"id\": \"bdd64913-48b1-46a5-ab87-d83b0f0634e3\"\n" +
			"				}\n" +
			"			}\n" +
			"		}\n" +
			"	}\n" +
			"}\n" +
			"";
	//@formatter:on

	private final Provider<PlanUsageService> planUsageService;
	private final RestMapper restMapper;
	private final ValidationToErrorMapper errorMapper;
	/**
	 * Resolved only when building the Location header, so the external URI is read for the request
	 * being handled.
	 */
	private final Provider<ExternalUriInfo> uriInfo;

	@Inject
	public PlanUsagesResource(Provider<PlanUsageService> planUsageService, RestMapper restMapper, ValidationToErrorMapper errorMapper,
		Provider<ExternalUriInfo> uriInfo) {
		this.planUsageService = planUsageService;
		this.restMapper = restMapper;
		this.uriInfo = uriInfo;
		this.errorMapper = errorMapper;
	}

	//@formatter:off
	@ApiResponses({
			@ApiResponse(
					responseCode = "201",
					description = "A new Plan-Usage has been created.",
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
					description = "The related subscription does not exist.",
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
					description = "The associated subscription already has a Plan-Usage with the given name.",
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
	@POST
	@Operation(
			summary = "Create plan usage",
			description = "Creates a new Plan-Usage for the specified subscription." +
					"\n<p>" +
					"\nNote that the request body must contain a resource identifier referring to an existing subscription that the" +
					"\nnew Plan-Usage should be assigned to. See example request for more details." +
					"\n</p>" +
					"\n<div class=\"iam-resource-return\">The created Plan-Usage.</div>" +
					"",
			tags = {"Technical Clients"}
	)
	@Consumes({ "application/vnd.api+json", MediaType.APPLICATION_JSON })
	@Produces({ "application/vnd.api+json", MediaType.APPLICATION_JSON + ";qs=0.9" })
	//@formatter:on
	public Response create(
			@NotNull @Valid @RequestBody(
					description = "A request containing Plan-Usage attributes and a relationship to the associated subscription.",
					content = {
							@Content(
									mediaType = "application/vnd.api+json",
									examples = {
											@ExampleObject(
													name = "Plan usage with reference to subscription",
													value = PLAN_USAGE_CREATE_REQ_EXAMPLE
											)
									}
							),
							@Content(
									mediaType = MediaType.APPLICATION_JSON,
									examples = {
											@ExampleObject(
													name = "Plan usage with reference to subscription",
													value = PLAN_USAGE_CREATE_REQ_EXAMPLE
											)
									}
							)
					}
			) RequestDocument<PlanUsageCreateRequest> requestDocument) {

		// Any id in the primary data is refused before validation or persistence, so the id in the
		// Location header always comes from the created entity.
		if (requestDocument.getData().getId() != null) {
			// Client-generated IDs are rejected; the server always generates the ID.
			return ErrorResponse.forbidden().log("Cannot accept client-generated ID.").build().toResponse();
		}

		// Relationship checks run before attributes are read, so a bad or missing subscription
		// reference is reported even when attributes are also missing.
		RelationshipValidator.Result validationResult = validateRelationship(requestDocument);
		if (validationResult.hasErrors()) {
			return errorMapper.mapToResponse(validationResult.getErrors());
		}

		// getResourceIdentifier is read only after hasErrors returned false, so the subscription
		// id here has passed the type check for "subscription".
		Identity<Subscription> subscriptionId = Subscription.subscriptionId(validationResult.getResourceIdentifier().getId());
		// Not wrapped in the try below: a RequestDocumentAttributesMissingException from
		// extractAttributes leaves create uncaught.
		PlanUsageAttributes attributes = extractAttributes(requestDocument);

		PlanUsage planUsage;
		try {
			// The two catch blocks match the documented 409 and 404 responses;
			// EntityNotFoundException here concerns the referenced subscription, not the plan
			// usage.
			planUsage = planUsageService().addPlanUsage(subscriptionId, attributes);
		} catch (EntityNotUniqueException e) {
			return errorMapper.mapToResponse(ValidationResult.singleError("name", GenericError.NOT_UNIQUE).getErrors());
		} catch (EntityNotFoundException e) {
			return ErrorResponse.notFound().build().toResponse();
		}

		ResourceDocument<PlanUsageData> document = restMapper
				.forEntity(planUsage, PlanUsageData.class)
				.toResourceDocument();

		// The new id is appended as a path segment to the base URI obtained for this resource
		// class. For example, an id rendered as "42" gives a Location ending in the base path
		// followed by "/42".
		URI resourceUri = Resources
				.uri(uriInfo.get(), PlanUsagesResource.class)
				.path(planUsage.getId().asString())
				.build();

		return Response.created(resourceUri).entity(document).build();
	}

	/**
	 * A fresh validator is built on each call; it is configured only with the expected
	 * relationship type "subscription".
	 */
	private RelationshipValidator.Result validateRelationship(RequestDocument<PlanUsageCreateRequest> requestDocument) {

		RelationshipValidator<PlanUsageCreateRequest> validator = RelationshipValidator.<PlanUsageCreateRequest>builder()
				.type("subscription")
				.build();

		return validator.validate(requestDocument);
	}

	/**
	 * Name and rate limit are copied as they arrive, with no defaults or checks applied here.
	 */
	private PlanUsageAttributes extractAttributes(RequestDocument<PlanUsageCreateRequest> requestDocument) {

		PlanUsageCreateRequest request = RequestDocumentAttributesMissingException.checkAttributesPresent(requestDocument);

		return PlanUsageAttributes.builder()
				.name(request.getName())
				.rateLimit(request.getRateLimit())
				.build();
	}

	private PlanUsageService planUsageService() {
		return planUsageService.get();
	}
}
