/*
 * Serves the password sub-resource of one administrator: reading password information, deleting
 * the password, and generating a new one. The read path loads the administrator and maps it to a
 * password-data view. The delete path calls the service and answers 204 with no body. The generate
 * path returns the new password in the response body, built directly from the path id and the
 * Password the service returns rather than through the entity mapper. The delete and generate
 * paths each write a helpdesk entry after the service call; reads are not logged.
 */
package com.taldezo.iam.admin.infrastructure.resource.prot.administrator;

import ch.ergon.restal.jsonapi.document.data.ResourceDocument;
import ch.ergon.restal.jsonapi.document.data.ResourceObject;

import com.taldezo.iam.admin.application.service.administrator.AdministratorManagementService;
import com.taldezo.iam.admin.domain.model.administrator.Administrator;
import com.taldezo.iam.admin.infrastructure.generated.transfer.response.administrator.AdministratorPasswordDataResourceDocument;
import com.taldezo.iam.admin.infrastructure.generated.transfer.response.administrator.AdministratorPasswordGenerationDataResourceDocument;
import com.taldezo.iam.admin.infrastructure.transfer.response.administrator.AdministratorPasswordData;
import com.taldezo.iam.admin.infrastructure.transfer.response.administrator.AdministratorPasswordGenerationData;
import com.taldezo.iam.base.infrastructure.mapper.entity.RestMapper;
import com.taldezo.iam.common.api.domain.model.password.Password;
import com.taldezo.iam.log.api.helpdesk.HelpdeskLogger;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.extensions.Extension;
import io.swagger.v3.oas.annotations.extensions.ExtensionProperty;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

/**
 * Relative paths on methods, such as /generate, extend this path.
 */
@Path("/administrators/{adminId}/password")
public class AdministratorPasswordResource {

	/**
	 * A Provider defers obtaining the service until a request runs; each method calls service()
	 * once.
	 */
	private final Provider<AdministratorManagementService> administratorService;
	/**
	 * Only the read endpoint uses the entity mapper; generation builds its document by hand.
	 */
	private final RestMapper mapper;
	/**
	 * Written to only after a delete or generation has gone through the service, so a service
	 * failure leaves no entry.
	 */
	private final HelpdeskLogger helpdeskLogger;

	/**
	 * Constructor.
	 *
	 * @param administratorService - the administrator service
	 * @param mapper               - the entity mapper
	 * @param helpdeskLogger       - the helpdesk logger
	 */
	@Inject
	public AdministratorPasswordResource( //
			Provider<AdministratorManagementService> administratorService, //
			RestMapper mapper, //
			HelpdeskLogger helpdeskLogger) {

		this.administratorService = administratorService;
		this.mapper = mapper;
		this.helpdeskLogger = helpdeskLogger;
	}

	/**
	 * Read-only; it changes nothing and writes no helpdesk entry.
	 */
	@GET
	@Produces({ "application/vnd.api+json", "application/json;qs=0.9" })

	@Operation( //
			tags = { "Administrators", "Password" }, //
			summary = "Get password info", //
			description = "Retrieves password information.\n"
					+ "<div class=\"iam-resource-return\">The password information.</div>", //
			extensions = @Extension(properties = @ExtensionProperty(name = "x-internal", value = "true")))
	@ApiResponses({ //
			@ApiResponse( //
					responseCode = "200", //
					description = "Administrators's password information retrieved.", //
					content = { //
							@Content( //
									mediaType = "application/vnd.api+json", //
									schema = @Schema( //
											implementation = AdministratorPasswordDataResourceDocument.class)), //
							@Content( //
									mediaType = "application/json", //
									schema = @Schema( //
											implementation = AdministratorPasswordDataResourceDocument.class)) }), //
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
	public Response getPasswordInformation( //
			@Parameter(description = "The identification of the user.") //
			@PathParam("adminId") String adminId) {

		// The administrator is loaded first; the 404 in the API description relies on this lookup
		// failing for an unknown id.
		Administrator administrator = service().getAdministrator(adminId);

		// Mapping to AdministratorPasswordData selects the password-information view of the
		// administrator for the 200 body.
		ResourceDocument<AdministratorPasswordData> document = mapper
				.forEntity(administrator, AdministratorPasswordData.class)
				.toResourceDocument();
		return Response.ok(document).build();
	}

	/**
	 * No request body is consumed; the id in the path is all that deletion needs.
	 */
	@DELETE
	@Produces({ "application/vnd.api+json", "application/json;qs=0.9" })

	@Operation( //
			tags = { "Administrators", "Password" }, //
			summary = "Delete password", //
			description = "Deletes the password.\n"
					+ "<div class=\"iam-resource-return\">The response of the operation.</div>", //
			extensions = @Extension(properties = @ExtensionProperty(name = "x-internal", value = "true")))
	@ApiResponses({ //
			@ApiResponse(responseCode = "204", //
					description = "The password was deleted."), //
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
	public Response deletePassword( //
			@Parameter(description = "The identification of the administrator.") //
			@PathParam("adminId") String adminId) {

		// Deletion comes before logging, so a failing delete never produces a helpdesk entry.
		service().deletePassword(adminId);

		// This template names only the acting administrator; adminId still tells the logger which
		// account was affected.
		helpdeskLogger.log(adminId, "Administrator ${authentee} deleted password of administrator.");
		return Response
				.noContent()
				.build();
	}

	/**
	 * Combined with the class path, this handles POST on the password path followed by /generate.
	 */
	@POST
	@Path("/generate")
	@Consumes("application/json")
	@Produces({ "application/vnd.api+json", "application/json;qs=0.9" })

	@Operation( //
			tags = "Password", //
			summary = "Generate admin password", //
			description = "Generates a new password for the administrator.\n"
					+ "<div class=\"iam-resource-return\">The generated password." + "</div>", //
			extensions = @Extension(properties = @ExtensionProperty(name = "x-internal", value = "true")))
	@ApiResponses(value = { //
			@ApiResponse( //
					responseCode = "200", //
					description = "The password generation request was successfully processed.", //
					content = { //
							@Content( //
									mediaType = "application/vnd.api+json", //
									schema = @Schema( //
											implementation = AdministratorPasswordGenerationDataResourceDocument.class)), //
							@Content( //
									mediaType = "application/json", //
									schema = @Schema( //
											implementation = AdministratorPasswordGenerationDataResourceDocument.class)) }), //
			@ApiResponse( //
					responseCode = "400", //
					description = "The request was invalid.", //
					content = { //
							@Content( //
									mediaType = "application/vnd.api+json", //
									schema = @Schema( //
											ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")), //
							@Content( //
									mediaType = "application/json", //
									schema = @Schema( //
											ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")) }), //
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
											ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")) })//
	})
	public Response generatePassword( //
			@Parameter(description = "The identification of the administrator.") //
			@PathParam("adminId") String adminId) {

		// The service creates and returns the new password; this resource stores nothing itself.
		Password newPassword = service().generatePassword(adminId);

		// The helpdesk entry records only that a password was generated; the password itself is
		// not passed to the logger.
		helpdeskLogger.log(adminId, "Administrator ${authentee} generated new password for administrator ${affectedUser}.");

		// The document is built directly, with the path adminId as the resource id and the
		// generated password as its attributes, so the 200 body is the only place the caller
		// receives the new password.
		ResourceDocument<AdministratorPasswordGenerationData> document = ResourceObject
				.builder(adminId, new AdministratorPasswordGenerationData(newPassword))
				.document();
		return Response.ok(document).build();
	}

	/**
	 * Each call asks the provider again for the service.
	 */
	private AdministratorManagementService service() {
		return administratorService.get();
	}
}
