/*
 * Exposes JAX-RS endpoints under /api-keys that create, read, update and delete API keys belonging
 * to technical clients. Handlers turn JSON:API request documents into service calls and map the
 * results back into resource documents. Each handler runs its checks in a fixed order and returns
 * an error response at the first failure, so later steps can rely on the earlier ones having
 * passed. Creation checks the date range, the tech-client relationship and that the client exists
 * before writing. Updates check dates against the stored key, then merge only the attributes that
 * were sent before saving. Services and URI info are fetched through providers at call time, while
 * the mappers and the ID validator are held directly.
 */
package com.taldezo.iam.admin.infrastructure.resource.prot.techclient;

import ch.ergon.restal.jsonapi.document.data.ResourceDocument;
import ch.ergon.restal.jsonapi.document.request.RequestDocument;

import com.taldezo.iam.admin.infrastructure.generated.transfer.response.techclient.ApiKeyDataResourceDocument;
import com.taldezo.iam.admin.infrastructure.transfer.request.techclient.ApiKeyCreateRequest;
import com.taldezo.iam.admin.infrastructure.transfer.request.techclient.ApiKeyUpdateRequest;
import com.taldezo.iam.admin.infrastructure.transfer.response.techclient.ApiKeyData;
import com.taldezo.iam.base.api.domain.model.Entity;
import com.taldezo.iam.base.api.domain.model.identity.Identity;
import com.taldezo.iam.base.api.domain.model.validation.GenericError;
import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.base.api.domain.model.validation.ValidatorError;
import com.taldezo.iam.base.api.infrastructure.uri.ExternalUriInfo;
import com.taldezo.iam.base.infrastructure.error.ErrorResponse;
import com.taldezo.iam.base.infrastructure.mapper.ValidationToErrorMapper;
import com.taldezo.iam.base.infrastructure.mapper.entity.RestMapper;
import com.taldezo.iam.base.infrastructure.validation.RelationshipValidator;
import com.taldezo.iam.base.misc.data.OptionalValue;
import com.taldezo.iam.base.misc.date.Dates;
import com.taldezo.iam.common.application.service.validation.DateRangeValidator;
import com.taldezo.iam.common.domain.model.identity.DefaultStringIdentity;
import com.taldezo.iam.common.infrastructure.resource.Resources;
import com.taldezo.iam.common.infrastructure.validation.JsonApiUpdateResourceIdValidator;
import com.taldezo.iam.core.misc.util.DateRange;
import com.taldezo.iam.techclient.admin.application.service.ApiKeyAttributes;
import com.taldezo.iam.techclient.admin.application.service.ApiKeyService;
import com.taldezo.iam.techclient.admin.application.service.PlainTechClientService;
import com.taldezo.iam.techclient.admin.domain.model.ApiKey;
import com.taldezo.iam.techclient.api.domain.model.TechnicalClient;
import com.taldezo.iam.techclient.domain.model.identity.TechClientIdentityFactory;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.ExampleObject;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import jakarta.annotation.Nullable;
import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PATCH;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import java.net.URI;
import java.time.Instant;
import java.util.Date;
import java.util.Optional;

@Path("/api-keys")
public class ApiKeyResource {

	/**
	 * Sample create body shown in the generated API docs for both media types. Its relationship
	 * block uses the tech-client type that validateRelationship requires.
	 */
	private static final String API_KEY_CREATE_REQ_EXAMPLE = """
				{
				  "data": {
				    "type": "api-key",
				    "attributes": {
				      "description": "My API key description"
				\t},
				    "relationships": {
				      "tech-client": {
				        "data": {
				          "type": "tech-client",
				          "id": "189ab3c9-5dbb-401a-b605-741ef5d7503f"
				        }
				      }
				    }
				  }
				}
				""";

	/**
	 * Services and URI info come through providers and are resolved with get() inside each handler
	 * rather than once at construction.
	 */
	private final Provider<ApiKeyService> apiKeyService;
	private final Provider<PlainTechClientService> techClientService;
	private final Provider<ExternalUriInfo> uriInfo;
	/**
	 * restMapper turns ApiKey entities into ApiKeyData resource documents. errorMapper turns
	 * validation errors into error responses, and idValidator is used only by the update handler.
	 */
	private final RestMapper restMapper;
	private final ValidationToErrorMapper errorMapper;
	private final JsonApiUpdateResourceIdValidator idValidator;

	@Inject
	public ApiKeyResource(Provider<ApiKeyService> apiKeyService,
	                      Provider<PlainTechClientService> techClientService,
	                      Provider<ExternalUriInfo> uriInfo,
	                      RestMapper restMapper,
	                      ValidationToErrorMapper errorMapper,
	                      JsonApiUpdateResourceIdValidator idValidator) {

		this.apiKeyService = apiKeyService;
		this.techClientService = techClientService;
		this.uriInfo = uriInfo;
		this.restMapper = restMapper;
		this.errorMapper = errorMapper;
		this.idValidator = idValidator;
	}

	/**
	 * Handles POST of a create document. The application/json variant carries qs=0.9 in Produces,
	 * so JAX-RS prefers application/vnd.api+json when a client accepts both.
	 */
	@ApiResponses({
			@ApiResponse(responseCode = "201", description = "A new API key has been created.",
					content = {@Content(mediaType = "application/vnd.api+json", schema = @Schema(implementation = ApiKeyDataResourceDocument.class)),
							@Content(mediaType = "application/json", schema = @Schema(implementation = ApiKeyDataResourceDocument.class))}),
			@ApiResponse(responseCode = "404", description = "The related technical client does not exist.",
					content = {
							@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
							@Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
					})})
	@POST
	@Operation(description = """
				Creates a new API key for the specified tech-client.
				<p>
				Note that the request body must contain a resource identifier referring to an existing tech-client that the
				new API key should be assigned to. See example request for more details.
				</p>
				<div class="iam-resource-return">The created API key.</div>""",
			tags = "Technical Clients",
			summary = "Create API key")
	@Consumes({"application/vnd.api+json", "application/json"})
	@Produces({"application/vnd.api+json", "application/json;qs=0.9"})
	public Response create(@NotNull @Valid @RequestBody(
			description = "A request containing API key attributes and a relationship to the associated technical client. See example request for mor details.",
			content = {@Content(mediaType = "application/vnd.api+json", examples = @ExampleObject(name = "API key with tech-client", value = API_KEY_CREATE_REQ_EXAMPLE)),
					@Content(mediaType = "application/json", examples = @ExampleObject(name = "API key with tech-client", value = API_KEY_CREATE_REQ_EXAMPLE))}
	) RequestDocument<ApiKeyCreateRequest> requestDocument) {
		// for create, ID must not be provided
		if (requestDocument.getData().getId() != null) {
			// A create request that carries any data id is refused with a forbidden response
			// before its attributes are looked at.
			return ErrorResponse.forbidden().log("Cannot accept client-generated ID.").build().toResponse();
		}

		// The validity range is checked before the relationship. A request with both a bad date
		// range and a bad relationship therefore reports only the date errors.
		var result = validateValidityRange(requestDocument.getDataAttributes());
		if (!result.isValid()) {
			// Date errors go through the JSON:API attributes variant of the mapper, while
			// relationship errors below use the plain mapper.
			return errorMapper.withJsonApiAttributesMapper().mapToResponse(result.getErrors());
		}

		// Validates the relationship of type tech-client. On success its resource identifier
		// carries the client id used in the else branch.
		RelationshipValidator.Result relationshipValidation = validateRelationship(requestDocument);
		if (relationshipValidation.hasErrors()) {
			// technical client id in relationship seems to be wrong
			return errorMapper.mapToResponse(relationshipValidation.getErrors());
		} else {
			// The relationship check covers only the document's shape, so existence is looked up
			// separately and a well-formed id for an unknown client yields 404.
			Identity<TechnicalClient> techClientId = TechClientIdentityFactory.techClientId(relationshipValidation.getResourceIdentifier().getId());
			if (techClientService.get().findTechClient(techClientId).isEmpty()) {
				// technical client specified by id in relationship does not exist
				return ErrorResponse.notFound().build().toResponse();
			}

			ApiKeyAttributes apiKeyAttributes = extractAttributes(requestDocument.getDataAttributes());
			// addApiKey receives attributes whose defaults have already been filled in by
			// extractAttributes.
			var apiKey = apiKeyService().addApiKey(techClientId, apiKeyAttributes);
			var document = restMapper.forEntity((Entity) apiKey, ApiKeyData.class).toResourceDocument();

			// The Location header is the resource's base URI plus the new key's id, which is the
			// same /api-keys/{id} path that retrieve, update and delete serve.
			URI resourceUri = Resources.uri(uriInfo.get(), ApiKeyResource.class)
					.path(apiKey.getId().asString())
					.build();

			return Response
					.created(resourceUri)
					.entity(document)
					.build();
		}
	}

	/**
	 * Null attributes count as valid, so a body without attributes skips the date check. Otherwise
	 * validFrom and validTo are converted to instants and checked as one range. The validator is
	 * built without the mandatoryFrom/mandatoryTo(false) settings that the update path applies.
	 */
	private ValidationResult validateValidityRange(@Nullable ApiKeyCreateRequest attributes) {
		if (attributes == null) {
			return ValidationResult.valid();
		}
		var dateRangeValidator = DateRangeValidator.builder()
				.fromFieldName("validFrom")
				.toFieldName("validTo")
				.build();

		return dateRangeValidator.validate(DateRange.builder()
				.setFromInstant(Dates.toInstant(attributes.getValidFrom()))
				.setToInstant(Dates.toInstant(attributes.getValidTo()))
				.build());
	}

	/**
	 * Builds a fresh validator on each call, configured only with the expected relationship type
	 * tech-client.
	 */
	private RelationshipValidator.Result validateRelationship(RequestDocument<ApiKeyCreateRequest> requestDocument) {
		RelationshipValidator<ApiKeyCreateRequest> validator = RelationshipValidator.<ApiKeyCreateRequest>builder()
				.type("tech-client")
				.build();

		return validator.validate(requestDocument);
	}

	/**
	 * Null attributes give a builder-default ApiKeyAttributes. Otherwise dates become instants
	 * with null kept as null, and locked defaults to false when absent. A body with only a
	 * description therefore yields an unlocked key with no validity bounds set here.
	 */
	private ApiKeyAttributes extractAttributes(@Nullable ApiKeyCreateRequest attributes) {
		if (attributes == null) {
			return ApiKeyAttributes.builder().build();
		}
		return ApiKeyAttributes.builder()
				.description(attributes.getDescription())
				.validFrom(Optional.ofNullable(attributes.getValidFrom()).map(Date::toInstant).orElse(null))
				.validTo(Optional.ofNullable(attributes.getValidTo()).map(Date::toInstant).orElse(null))
				.locked(Optional.ofNullable(attributes.getLocked()).orElse(false))
				.build();
	}

	@ApiResponses({
			@ApiResponse(responseCode = "200", description = "The specified API key is returned.",
					content = {@Content(mediaType = "application/vnd.api+json", schema = @Schema(implementation = ApiKeyDataResourceDocument.class)),
							@Content(mediaType = "application/json", schema = @Schema(implementation = ApiKeyDataResourceDocument.class))}),
			@ApiResponse(responseCode = "404", description = "The specified API key does not exist.",
					content = {
							@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
							@Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
					})})
	@GET
	@Operation(description = """
				Retrieves the specified API key.
				<div class="iam-resource-return">The API key specified.</div>""",
			tags = "Technical Clients",
			summary = "Get API key")
	@Path("/{apiKeyId}")
	@Produces({"application/vnd.api+json", "application/json;qs=0.9"})
	public Response retrieve(@Parameter(description = "The ID of the API key to be retrieved.") @PathParam("apiKeyId") String apiKeyId) {
		// The raw path string is wrapped as an ApiKey identity with no format check here, so an
		// unknown or malformed id simply ends in 404.
		Optional<ApiKey> apiKey = apiKeyService().findApiKey(DefaultStringIdentity.identity(apiKeyId, ApiKey.class));
		if (apiKey.isEmpty()) {
			return ErrorResponse.notFound().build().toResponse();
		}
		return apiKeyResponseDocument(apiKey.get());
	}

	@ApiResponses({@ApiResponse(responseCode = "204", description = "The API key has been deleted."),
			@ApiResponse(responseCode = "404", description = "The API key does not exist.",
					content = {
							@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
							@Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
					})})
	@DELETE
	@Operation(description = """
				Deletes an existing API key.
				<div class="iam-resource-return">A response indicating whether the API key was successfully deleted or not.</div>""",
			tags = "Technical Clients",
			summary = "Delete API key")
	@Path("/{apiKeyId}")
	@Produces({"application/vnd.api+json", "application/json;qs=0.9"})
	public Response delete(@Parameter(description = "The identification of the API key.") @PathParam("apiKeyId") String apiKeyId) {
		// Existence is checked first so a missing key gives 404 instead of reaching deleteApiKey.
		// The lookup and the delete are two separate service calls.
		Identity<ApiKey> id = DefaultStringIdentity.identity(apiKeyId, ApiKey.class);
		if (apiKeyService().findApiKey(id).isEmpty()) {
			return ErrorResponse.notFound().build().toResponse();
		}
		apiKeyService().deleteApiKey(id);
		return Response.noContent().build();
	}

	@ApiResponses({
			@ApiResponse(responseCode = "200", description = "The API key was updated.",
					content = {@Content(mediaType = "application/vnd.api+json", schema = @Schema(implementation = ApiKeyDataResourceDocument.class)),
							@Content(mediaType = "application/json", schema = @Schema(implementation = ApiKeyDataResourceDocument.class))}),
			@ApiResponse(responseCode = "404", description = "The API key does not exist.",
					content = {
							@Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
							@Content(mediaType = "application/json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
					})
	})
	@PATCH
	@Operation(description = """
			Updates the specified API key.
			<div class="iam-resource-return">The updated API key.</div>""",
			tags = "Technical Clients",
			summary = "Update API key")
	@Path("/{apiKeyId}")
	@Consumes({"application/vnd.api+json", "application/json"})
	@Produces({"application/vnd.api+json", "application/json;qs=0.9"})
	public Response updateApiKey(@Parameter(description = "The ID of the API key.") @PathParam("apiKeyId") String apiKeyId,
							  @Parameter(description = "The request containing API key attributes. Omitted attributes are left unchanged.")
							  @NotNull @Valid RequestDocument<ApiKeyUpdateRequest> requestDocument) {
		// idValidator checks the path id together with the request document. Any error response it
		// produces is returned as is, before any lookup.
		Optional<Response> errorResponse = idValidator.validate(apiKeyId, requestDocument);
		if (errorResponse.isPresent()) {
			return errorResponse.get();
		}
		Optional<ApiKey> apiKey = apiKeyService().findApiKey(DefaultStringIdentity.identity(apiKeyId, ApiKey.class));
		if (apiKey.isEmpty()) {
			return ErrorResponse.notFound().build().toResponse();
		}
		// A body without attributes changes nothing: the stored key is returned with 200 and
		// updateApiKey is not called.
		ApiKeyUpdateRequest request = requestDocument.getDataAttributes();
		if (request == null) {
			return apiKeyResponseDocument(apiKey.get());
		}

		// The stored key is passed in so that a single sent date can be compared with the stored
		// opposite bound.
		ValidationResult dateRangeValidationResult = validateOptionalValidityRange(request.getValidFrom(), request.getValidTo(), apiKey.get());
		if (!dateRangeValidationResult.isValid()) {
			return errorMapper.withJsonApiAttributesMapper().mapToResponse(dateRangeValidationResult.getErrors());
		}
		// applyChangedValues mutates the loaded ApiKey in place. The key returned by updateApiKey,
		// not the mutated one, is what gets rendered.
		var updatedApiKey = applyChangedValues(request, apiKey.get());
		updatedApiKey = apiKeyService().updateApiKey(updatedApiKey);
		return apiKeyResponseDocument(updatedApiKey);
	}

	/**
	 * When both dates are sent, only the new pair is checked, with both ends optional and the
	 * stored dates ignored. Otherwise each date is compared with the stored opposite bound,
	 * validFrom first and then validTo, and only the first failure is reported. Example: the
	 * stored validTo is T and the request sends only validFrom = T plus one day.
	 * isValidFromAfterValidTo is true, so a BEFORE error on validFrom with parameter before = T is
	 * returned.
	 */
	private static ValidationResult validateOptionalValidityRange(OptionalValue<Date> validFrom, OptionalValue<Date> validTo, ApiKey apiKey) {
		if (validFrom.hasValue() && validTo.hasValue()) {
			DateRange.DateRangeBuilder builder = DateRange.builder();
			validFrom.ifPresent(date -> builder.setFromInstant(Dates.toInstant(date)));
			validTo.ifPresent(date -> builder.setToInstant(Dates.toInstant(date)));
			DateRangeValidator dateRangeValidator = DateRangeValidator.builder()
					.mandatoryFrom(false)
					.mandatoryTo(false)
					.fromFieldName("validFrom")
					.toFieldName("validTo")
					.build();
			return dateRangeValidator.validate(builder.build());
		}
		// value() is passed on as is. The helpers return false when the new date or the stored
		// bound is null, so an open side never fails.
		Date newValidFrom = validFrom.value();
		if (isValidFromAfterValidTo(newValidFrom, apiKey.getValidTo())) {
			return ValidationResult.invalid(
					ValidatorError.validatorErrorBuilder("validFrom", GenericError.BEFORE)
							.parameter("before", apiKey.getValidTo())
							.build()
			);
		}
		Date newValidTo = validTo.value();
		if (isValidToBeforeValidFrom(newValidTo, apiKey.getValidFrom())) {
			return ValidationResult.invalid(
					ValidatorError.validatorErrorBuilder("validTo", GenericError.AFTER)
							.parameter("after", apiKey.getValidFrom())
							.build()
			);
		}
		return ValidationResult.valid();
	}

	/**
	 * False when either side is null. Equal instants also pass because isBefore is strict.
	 */
	private static boolean isValidToBeforeValidFrom(Date newValidTo, Instant apiKeyValidFrom) {
		return newValidTo != null && apiKeyValidFrom != null && newValidTo.toInstant().isBefore(apiKeyValidFrom);
	}

	/**
	 * False when either side is null. validFrom equal to the stored validTo passes because isAfter
	 * is strict.
	 */
	private static boolean isValidFromAfterValidTo(Date newValidFrom, Instant apiKeyValidTo) {
		return newValidFrom != null && apiKeyValidTo != null && newValidFrom.toInstant().isAfter(apiKeyValidTo);
	}

	/**
	 * Only description, validFrom and validTo are merged; locked is not touched here. Each is
	 * applied only when ifPresent runs its lambda, and a null date inside it clears the stored
	 * bound instead of being skipped.
	 */
	private ApiKey applyChangedValues(ApiKeyUpdateRequest request, ApiKey apiKey) {
		request.getDescription().ifPresent(apiKey::setDescription);
		request.getValidFrom().ifPresent(v -> apiKey.setValidFrom(Optional.ofNullable(v).map(Date::toInstant).orElse(null)));
		request.getValidTo().ifPresent(v -> apiKey.setValidTo(Optional.ofNullable(v).map(Date::toInstant).orElse(null)));
		return apiKey;
	}

	/**
	 * Shared by retrieve, the no-attributes update path and the normal update path. It always
	 * answers 200 with the mapped document.
	 */
	private Response apiKeyResponseDocument(ApiKey apiKey) {
		ResourceDocument<ApiKeyData> document = restMapper.forEntity((Entity) apiKey, ApiKeyData.class).toResourceDocument();
		return Response.ok().entity(document).build();
	}

	/**
	 * Resolves the provider on every call, so delete and update each fetch the service twice, once
	 * for the lookup and once for the write.
	 */
	private ApiKeyService apiKeyService() {
		return apiKeyService.get();
	}

}
