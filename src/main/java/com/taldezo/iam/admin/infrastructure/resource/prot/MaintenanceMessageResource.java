/*
 * Serves one maintenance message, addressed by the messageId path segment, for reading, deleting
 * and partial update. Every handler first asks the injected provider for the service and answers
 * with a not-implemented error when none is present. It then looks the message up by id and
 * answers with a not-found error when the lookup is empty, before doing its own work. PATCH also
 * checks that the body id matches the path, validates the update parameters through the service,
 * and maps any errors with the shared source-pointer mapper. Successful reads and updates go
 * through toResponse, which maps the domain object to its transfer form and wraps it in a JSON:API
 * resource document with a self link.
 */
package com.taldezo.iam.admin.infrastructure.resource.prot;

import ch.ergon.restal.jsonapi.document.data.ResourceDocument;
import ch.ergon.restal.jsonapi.document.data.ResourceObject;
import ch.ergon.restal.jsonapi.document.request.RequestDocument;

import com.taldezo.iam.admin.application.service.maintenancemessage.MaintenanceMessageService;
import com.taldezo.iam.admin.domain.model.maintenancemessage.MaintenanceMessage;
import com.taldezo.iam.admin.infrastructure.generated.transfer.response.MaintenanceMessageDataResourceDocument;
import com.taldezo.iam.admin.infrastructure.transfer.request.MaintenanceMessagePatchRequest;
import com.taldezo.iam.admin.infrastructure.transfer.response.MaintenanceMessageData;
import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.base.api.infrastructure.uri.ExternalUriInfo;
import com.taldezo.iam.base.infrastructure.error.ErrorResponse;
import com.taldezo.iam.base.infrastructure.mapper.ValidationToErrorMapper;
import com.taldezo.iam.base.infrastructure.mapper.jsonapi.JsonApiErrorSourcePointerMapper;
import com.taldezo.iam.common.application.exception.RequestDocumentAttributesMissingException;
import com.taldezo.iam.common.infrastructure.resource.Resources;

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
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PATCH;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import java.util.Optional;

import ma.glasnost.orika.MapperFacade;

@Path("/maintenance-messages/{messageId}")
public class MaintenanceMessageResource {

	/**
	 * Package-private so the collection resource can reuse it when reporting create errors. Its id
	 * field is "name", the same attribute that toResponse uses as the resource id.
	 */
	static final JsonApiErrorSourcePointerMapper MAINTENANCE_MESSAGE_SOURCE_POINTER_MAPPER = JsonApiErrorSourcePointerMapper
			.builder().idField("name").build();

	protected static final String MESSAGE_ID = "messageId";

	/**
	 * The service is fetched through the provider on every get() call. An empty Optional means no
	 * service is available, and each handler returns a not-implemented error instead of
	 * continuing.
	 */
	private final Provider<Optional<MaintenanceMessageService>> maintenanceMessageService;
	private final MapperFacade mapper;
	private final Provider<ExternalUriInfo> uriInfo;
	private final ValidationToErrorMapper errorMapper;

	@Inject
	public MaintenanceMessageResource(Provider<Optional<MaintenanceMessageService>> maintenanceMessageService,
			MapperFacade mapper, Provider<ExternalUriInfo> uriInfo, ValidationToErrorMapper errorMapper) {
		this.maintenanceMessageService = maintenanceMessageService;
		this.mapper = mapper;
		this.uriInfo = uriInfo;
		this.errorMapper = errorMapper;
	}

	@ApiResponses({
			@ApiResponse(responseCode = "200", description = "Requested message found.", content = {
					@Content(
							mediaType = "application/vnd.api+json",
							schema = @Schema(implementation = MaintenanceMessageDataResourceDocument.class)),
					@Content(
							mediaType = "application/json",
							schema = @Schema(implementation = MaintenanceMessageDataResourceDocument.class))
			}),
			@ApiResponse(responseCode = "404", description = "The message does not exist.", content = {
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
	@GET
	@Operation(tags = "Maintenance Messages", description =
			"Retrieves a specific maintenance message.\n"
			+ "<div class=\"iam-resource-return\">The available information about the message.</div>",
			summary = "Get maintenance message")
	@Produces({ "application/vnd.api+json", "application/json;qs=0.9" })
	public Response retrieve(
			@Parameter(description = "The identification of the message.") @PathParam(MESSAGE_ID) final String messageId) {

		// This presence check comes before the lookup so that the later orElseThrow calls in this
		// method rely on a service being present.
		if (maintenanceMessageService.get().isEmpty()) {
			return ErrorResponse.notImplemented().build().toResponse();
		}

		// An unknown id yields an empty Optional here, which becomes a not-found error rather than
		// an exception.
		final Optional<MaintenanceMessage> message = maintenanceMessageService.get().orElseThrow().find(messageId);
		if (message.isEmpty()) {
			return ErrorResponse.notFound().build().toResponse();
		}

		return toResponse(message.get());
	}

	@ApiResponses({
			@ApiResponse(responseCode = "204", description = "The message has been deleted."),
			@ApiResponse(responseCode = "404", description = "The message does not exist.", content = {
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
	@DELETE
	@Operation(tags = "Maintenance Messages", description =
			"Deletes an existing maintenance message.\n"
			+ "<div class=\"iam-resource-return\">A Response indicating whether the message was successfully deleted or not.</div>",
			summary = "Delete maintenance message")
	@Produces({ "application/vnd.api+json", "application/json;qs=0.9" })
	public Response delete(
			@Parameter(description = "The identification of the message.") @PathParam(MESSAGE_ID) final String messageId) {

		if (maintenanceMessageService.get().isEmpty()) {
			return ErrorResponse.notImplemented().build().toResponse();
		}

		// The existence check runs before delete, so an unknown id produces a not-found error and
		// never reaches the service's delete.
		final Optional<MaintenanceMessage> message = maintenanceMessageService.get().orElseThrow().find(messageId);
		if (message.isEmpty()) {
			return ErrorResponse.notFound().build().toResponse();
		}

		maintenanceMessageService.get().orElseThrow().delete(messageId);
		// A successful delete returns 204 with no body.
		return Response.noContent().build();
	}

	@ApiResponses({
			@ApiResponse(responseCode = "200", description = "The maintenance message was updated successfully. The complete updated message is returned.", content = {
					@Content(
							mediaType = "application/vnd.api+json",
							schema = @Schema(implementation = MaintenanceMessageDataResourceDocument.class)),
					@Content(
							mediaType = "application/json",
							schema = @Schema(implementation = MaintenanceMessageDataResourceDocument.class))
			}),
			@ApiResponse(responseCode = "404", description = "The requested maintenance message does not exist.", content = {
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
	@PATCH
	@Operation(tags = "Maintenance Messages", description =
			"Updates a maintenance message.\n"
			+ "To delete a translation for a given language, explicitly set that translation to <tt>null</tt>.\n"
			+ "<div class=\"iam-resource-return\">The updated maintenance message or an error document.</div>",
			summary = "Update maintenance message")
	@Consumes({ "application/vnd.api+json", "application/json" })
	@Produces({ "application/vnd.api+json", "application/json;qs=0.9" })
	public Response update(
	        @Parameter(description = "The identification of the message.")
	        @PathParam(MESSAGE_ID) final String messageId,
	        @Parameter(description = "The document containing the attributes that should be updated. Omitted attributes are left unchanged.")
	        @NotNull @Valid final RequestDocument<MaintenanceMessagePatchRequest> request) {

	    // The id in the body must equal the path id. This check, and the attribute check below,
	    // run before the service presence check, so a malformed request is rejected even when no
	    // service is configured.
	    if (!messageId.equals(request.getData().getId())) {
			return ErrorResponse.badRequest().log("Inconsistent id in URL and body.").build().toResponse();
		}
		// Extracts the patch attributes from the request document. A request without attributes is
		// handled by this helper and never reaches the lookup.
		MaintenanceMessagePatchRequest attributes = RequestDocumentAttributesMissingException.checkAttributesPresent(request);

		if (maintenanceMessageService.get().isEmpty()) {
			return ErrorResponse.notImplemented().build().toResponse();
		}

		Optional<MaintenanceMessage> message = maintenanceMessageService.get().orElseThrow().find(messageId);
		if (message.isEmpty()) {
			return ErrorResponse.notFound().build().toResponse();
		}

	    // The builder takes the id from the body, which at this point equals messageId. Each
	    // attribute getter's value is passed through unchanged, so how an omitted or null
	    // attribute is treated is left to the service's validate and update.
	    MaintenanceMessageService.MaintenanceMessageUpdateParams params = MaintenanceMessageService.MaintenanceMessageUpdateParams.builder()
	            .mmId(request.getData().getId())
	            .active(attributes.getActive())
	            .location(attributes.getLocation())
	            .systemAvailable(attributes.getSystemAvailable())
	            .validFrom(attributes.getValidFrom())
	            .validTo(attributes.getValidTo())
	            .translations(attributes.getTranslations())
	            .build();

		// Validation runs before update so that invalid parameters are never written. No status is
		// set on the error mapper here, unlike create, so the mapper's default status applies.
		final ValidationResult validationResult = maintenanceMessageService.get().orElseThrow().validate(params);
		if (!validationResult.isValid()) {
			return errorMapper.withFieldToSourcePointerMapper(MAINTENANCE_MESSAGE_SOURCE_POINTER_MAPPER)
					.mapToResponse(validationResult.getErrors());
		}

		// The response is built from the object that update returns, not from a second lookup.
		final MaintenanceMessage newMm = maintenanceMessageService.get().orElseThrow().update(params);
		return  toResponse(newMm);
	}

	/**
	 * Maps the domain object to MaintenanceMessageData with Orika and always answers 200. The
	 * message name is both the resource id and the value that fills this class's path template for
	 * the self link. For example, a message named "m1" gets a self link ending in
	 * /maintenance-messages/m1.
	 */
	private Response toResponse(final MaintenanceMessage mm) {
		MaintenanceMessageData to = mapper.map(mm, MaintenanceMessageData.class);

		ResourceDocument<MaintenanceMessageData> document = ResourceObject
				.builder(mm.getName(), to)
				.linkSelf(Resources.link(uriInfo.get(), MaintenanceMessageResource.class).build(mm.getName()).getUri())
				.document();

		return Response.ok().entity(document).build();
	}

}
