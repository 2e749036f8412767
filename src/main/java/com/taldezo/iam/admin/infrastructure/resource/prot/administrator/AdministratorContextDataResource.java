/*
 * Exposes a PATCH endpoint that changes selected context-data fields of one administrator and
 * answers with the stored result. The request document is turned into an update object keyed by
 * the administrator id from the path. The service validates that update before anything is logged
 * or written. A failed validation ends the request with an error response. Otherwise a helpdesk
 * entry is written, the service applies the update, and the administrator it returns is mapped
 * back into a JSON:API resource document.
 */
package com.taldezo.iam.admin.infrastructure.resource.prot.administrator;

import ch.ergon.restal.jsonapi.document.data.ResourceDocument;
import ch.ergon.restal.jsonapi.document.request.RequestDocument;

import com.taldezo.iam.admin.application.service.administrator.AdministratorManagementService;
import com.taldezo.iam.admin.domain.model.administrator.Administrator;
import com.taldezo.iam.admin.infrastructure.generated.transfer.request.administrator.AdminContextDataResourceDocument;
import com.taldezo.iam.admin.infrastructure.transfer.request.administrator.AdminContextData;
import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.base.infrastructure.mapper.ValidationToErrorMapper;
import com.taldezo.iam.base.infrastructure.mapper.entity.RestMapper;
import com.taldezo.iam.log.api.helpdesk.HelpdeskLogger;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.extensions.Extension;
import io.swagger.v3.oas.annotations.extensions.ExtensionProperty;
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
import jakarta.ws.rs.PATCH;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

@Path("/administrators/{adminId}/context-data")
public class AdministratorContextDataResource {

	/**
	 * The example name and JSON body below are shared by both request content types in the OpenAPI
	 * description, so changing them here changes the documented example for both.
	 */
	private static final String ADMIN_CONTEXT_DATA_REQ_EXAMPLE_NAME = "Admin context data";

	private static final String ADMIN_CONTEXT_DATA_REQ_EXAMPLE = "{\n" + //
			"	\"data\": {\n" + //
			"		\"type\": \"administrator.context-data\",\n" + //
			"		\"attributes\": {\n" + //
			"			\"email\": \"hans.muster@example.com\",\n" + //
			"			\"surname\": \"Muster\"\n" + //
			"		}\n" + //
			"	}\n" + //
			"}\n";

	/**
	 * A Provider defers obtaining the service until a request needs it; every call to service()
	 * goes through Provider.get().
	 */
	private final Provider<AdministratorManagementService> administratorService;
	private final RestMapper mapper;
	private final HelpdeskLogger helpdeskLogger;
	private final ValidationToErrorMapper errorMapper;

	/**
	 * Constructor.
	 */
	@Inject
	public AdministratorContextDataResource( //
			Provider<AdministratorManagementService> administratorService, //
			RestMapper mapper, //
			HelpdeskLogger helpdeskLogger, //
			ValidationToErrorMapper errorMapper) {
		this.administratorService = administratorService;
		this.mapper = mapper;
		this.helpdeskLogger = helpdeskLogger;
		this.errorMapper = errorMapper;
	}

	/**
	 * Both media types are accepted on input, but on output qs=0.9 ranks plain JSON below
	 * JSON:API, so a client whose Accept header allows both gets application/vnd.api+json.
	 */
	@PATCH
	@Consumes({ "application/vnd.api+json", "application/json" })
	@Produces({ "application/vnd.api+json", "application/json;qs=0.9" })

	@Operation( //
			tags = { "Administrators", "User Context Data" }, //
			summary = "Update context data", //
			description = "Updates selective context data fields of this administrator.\n"
					+ "Permission settings from 'Access Control' apply.\n"
					+ "If profile items have been defined on a context data field,\n"
					+ "the validation of the profile does also apply.\n" //
					+ "<div class=\"iam-resource-return\">"
					+ "The context data fields after applying the update or an error document." //
					+ "</div>", //
			extensions = @Extension(properties = @ExtensionProperty(name = "x-internal", value = "true")))
	@ApiResponses({ //
			@ApiResponse( //
					responseCode = "200", //
					description = "The response contains the context data fields of this administrator.", //
					content = { //
							@Content( //
									mediaType = "application/vnd.api+json", //
									schema = @Schema( //
											implementation = AdminContextDataResourceDocument.class)), //
							@Content( //
									mediaType = "application/json", //
									schema = @Schema( //
											implementation = AdminContextDataResourceDocument.class)) }), //
			@ApiResponse( //
					responseCode = "404", //
					description = "The administrator does not exist.", //
					content = { //
							@Content( //
									mediaType = "application/vnd.api+json", //
									schema = @Schema( //
											ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")), //
							@Content( //
									mediaType = "application/json", //
									schema = @Schema( //
											ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")) }) //
	})
	public Response updateContextData( //
			@Parameter(description = "The identification of the administrator.") //
			@PathParam("adminId") String adminId, //
			@NotNull @Valid @RequestBody( //
					description = "The document containing the attributes that should be updated. " //
							+ "Omitted attributes are left unchanged. See example for details.", //
					content = { //
							@Content( //
									mediaType = "application/vnd.api+json", //
									examples = @ExampleObject( //
											name = ADMIN_CONTEXT_DATA_REQ_EXAMPLE_NAME, //
											value = ADMIN_CONTEXT_DATA_REQ_EXAMPLE)), //
							@Content( //
									mediaType = "application/json", //
									examples = @ExampleObject( //
											name = ADMIN_CONTEXT_DATA_REQ_EXAMPLE_NAME, //
											value = ADMIN_CONTEXT_DATA_REQ_EXAMPLE)) }) //
			RequestDocument<AdminContextData> document) { //

		// The update object takes the administrator from the path and the context data from the
		// request document. It goes through validation before anything is logged or written.
		AdministratorManagementService.AdminContextDataUpdate update = new AdministratorManagementService.AdminContextDataUpdate(adminId,
				mapper.convert(document, AdministratorManagementService.AdminContextDataUpdate.class).getContextData());
		// Validation must come first, so that an invalid update produces no helpdesk entry and no
		// write.
		ValidationResult result = service().validate(update);
		if (!result.isValid()) {
			// The attributes-aware variant of the error mapper turns the validation errors into
			// the response, and the method returns without touching the administrator.
			return errorMapper.withJsonApiAttributesMapper().mapToResponse(result.getErrors());
		}
		// Logging happens before the write, so the entry is already recorded if updateContextData
		// then throws; only adminId is passed, and the template keeps its placeholders for the
		// logger.
		helpdeskLogger.log(adminId, "Administrator ${authentee} updated context-data of administrator ${affectedUser}.");
		// The response is built from the administrator the service returns, not by echoing the
		// request, so it shows the fields as they stand after the update.
		Administrator administrator = service().updateContextData(update);

		// Mapping the entity to AdminContextData selects the context-data view of the
		// administrator for the 200 body.
		ResourceDocument<AdminContextData> responseDocument = mapper
				.forEntity(administrator, AdminContextData.class)
				.toResourceDocument();
		return Response.ok(responseDocument).build();
	}

	/**
	 * This is called twice per request (validate, then update), and each call asks the provider
	 * again.
	 */
	private AdministratorManagementService service() {
		return administratorService.get();
	}
}
