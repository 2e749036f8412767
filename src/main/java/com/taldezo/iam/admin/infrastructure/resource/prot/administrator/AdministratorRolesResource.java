/*
 * Serves the REST endpoints under /administrators/{adminId}/roles that list, add, check, remove
 * and replace an administrator's roles. Each handler gets the AdministratorManagementService anew
 * through its Provider. Add, remove and replace first call the matching validate method and change
 * nothing unless the result is valid; otherwise the errors become the response through
 * ValidationToErrorMapper. Add and remove log both the changed and the unchanged outcome to the
 * helpdesk log, and replace logs after setting the roles. Role resources carry self links built
 * from ExternalUriInfo under this same path template.
 */
package com.taldezo.iam.admin.infrastructure.resource.prot.administrator;

import ch.ergon.restal.jsonapi.document.data.CollectionDocument;
import ch.ergon.restal.jsonapi.document.data.ResourceObject;
import ch.ergon.restal.jsonapi.document.request.RequestDocument;

import com.taldezo.iam.admin.application.service.administrator.AdministratorManagementService;
import com.taldezo.iam.admin.domain.model.administrator.Administrator;
import com.taldezo.iam.admin.infrastructure.generated.transfer.response.administrator.AdministratorRoleDataCollectionDocument;
import com.taldezo.iam.admin.infrastructure.generated.transfer.response.administrator.AdministratorRoleDataResourceDocument;
import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.base.api.infrastructure.uri.ExternalUriInfo;
import com.taldezo.iam.base.infrastructure.error.ErrorResponse;
import com.taldezo.iam.base.infrastructure.mapper.ValidationToErrorMapper;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.role.Role;
import com.taldezo.iam.common.domain.model.role.RoleCombination;
import com.taldezo.iam.common.infrastructure.resource.Resources;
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
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import java.net.URI;
import java.util.Set;
import java.util.stream.Collectors;

@Path("/administrators/{adminId}/roles")
public class AdministratorRolesResource {

	/**
	 * Example request body shown in the OpenAPI docs for the add operation: the resource id
	 * carries the role name and the type is the fixed "administrator.role".
	 */
	private static final String ADD_ROLE_EXAMPLE = //
			"{\n" + // align
					"\t\"data\": {\n" + // align
					"\t\t\"id\": \"roleName\",\n" + // align
					"\t\t\"type\": \"administrator.role\"\n" + // align
					"\t}\n" + // align
					"}\n";

	/**
	 * Both Providers are resolved at call time, in service() and in the link helpers, and not once
	 * in the constructor.
	 */
	private final Provider<ExternalUriInfo> uriInfo;
	private final Provider<AdministratorManagementService> administratorService;
	private final HelpdeskLogger helpdeskLogger;
	/**
	 * Turns validation errors into HTTP responses. Add and remove map them as JSON:API attribute
	 * errors named "role", and replace maps them against the entries of the request array.
	 */
	private final ValidationToErrorMapper errorMapper;

	/**
	 * Constructor injection only stores the collaborators. Nothing is resolved or called here.
	 */
	@Inject
	public AdministratorRolesResource(Provider<ExternalUriInfo> uriInfo,
			Provider<AdministratorManagementService> administratorService, HelpdeskLogger helpdeskLogger,
			ValidationToErrorMapper errorMapper) {
		this.uriInfo = uriInfo;
		this.administratorService = administratorService;
		this.helpdeskLogger = helpdeskLogger;
		this.errorMapper = errorMapper;
	}

	@Operation(//
			summary = "List admin roles", //
			description = "Retrieves the administrator's roles.\n" + // align
					"<div class=\"iam-resource-return\">The roles of the administrator.</div>", //
			tags = { "Administrators", "User Roles" }, //
			extensions = @Extension(properties = @ExtensionProperty(name = "x-internal", value = "true")))

	@ApiResponses({ //
			@ApiResponse(//
					responseCode = "200", description = "Administrator roles retrieved.", //
					content = { //
							@Content(mediaType = "application/vnd.api+json", //
									schema = @Schema(implementation = AdministratorRoleDataCollectionDocument.class)), //
							@Content(mediaType = "application/json", //
									schema = @Schema(implementation = AdministratorRoleDataCollectionDocument.class)) }),
			@ApiResponse(//
					responseCode = "404",//
					description = "The administrator does not exist.",//
					content = { //
							@Content(mediaType = "application/vnd.api+json", //
									schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")), //
							@Content(mediaType = "application/json", //
									schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")), //
					}) //
	})
	@GET
	@Produces({ "application/vnd.api+json", "application/json;qs=0.9" })
	public Response retrieveRoles(
			@Parameter(description = "The identification of the administrator.") @PathParam("adminId") String adminId) {

		// No check for a missing administrator happens in this method, so the documented 404 is
		// not built here. The roles come from the administrator's role holder as a set.
		Set<Role> roles = service().getAdministrator(adminId)
				.roles()
				.getAll();

		// The type argument is Void because role entries carry only id, type and a self link, with
		// no attributes. With no roles the response is still 200, holding an empty collection.
		CollectionDocument<Void> document = new CollectionDocument<>();

		// Each role becomes one resource object whose id is role.formatRole(), as built in
		// toResourceObject.
		roles.forEach(role -> document.add(toResourceObject(adminId, role)));

		return Response.ok(document).build();
	}

	@Operation(//
			summary = "Add admin role", //
			description = "Adds the specified role or a combination of roles to the administrator.\n" + // align
					"The ID of a role combination is defined as all roles of the combination separated by commas.\n" + // align
					"If the configuration defines role combinations (as described by the plugin description),\n" + // align
					"this API will not allow further roles to be added if the administrator already\n" + // align
					"has at least one role assigned.\n" + // align
					"If the configuration only defines single roles, then adding additional roles is allowed.\n" + // align
					"<div class=\"iam-resource-return\">Response that the role was added or already existed.</div>", //
			tags = { "Administrators", "User Roles" }, //
			extensions = @Extension(properties = @ExtensionProperty(name = "x-internal", value = "true")))

	@ApiResponses({ //
			@ApiResponse(//
					responseCode = "201", description = "The specified role was added to the administrator."), //
			@ApiResponse(//
					responseCode = "204", description = "The administrator already had the specified role."), //
			@ApiResponse(//
					responseCode = "404",//
					description = "The administrator does not exist.",//
					content = { //
							@Content(mediaType = "application/vnd.api+json", //
									schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")), //
							@Content(mediaType = "application/json", //
									schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")), //
					}) //
	})
	@POST
	@Consumes({ "application/vnd.api+json", "application/json" })
	@Produces({ "application/vnd.api+json", "application/json;qs=0.9" })
	public Response addRoleCombination(
			@Parameter(description = "The identification of the administrator.") @PathParam("adminId") String adminId,
			@NotNull @Valid @RequestBody(
					description = "A document containing a resource object where the 'id' is the name of the role to add. Note that 'type' must always be 'administrator.role'.", //
					required = true, //
					content = { //
							@Content(mediaType = "application/vnd.api+json", //
									schema = @Schema(ref = "json-api.yaml#/components/schemas/ResourceDocumentIdentifierRequest"), //
									examples = { //
											@ExampleObject(//
													name = "Add role", //
													value = ADD_ROLE_EXAMPLE //
											) }), //
							@Content(mediaType = "application/json", //
									schema = @Schema(ref = "json-api.yaml#/components/schemas/ResourceDocumentIdentifierRequest"), //
									examples = { //
											@ExampleObject(//
													name = "Add role", //
													value = ADD_ROLE_EXAMPLE //
											) }), //
					} //
			) RequestDocument<Void> roleRequestDocument) {

		// The whole request id is read as a role combination. The operation description states
		// that a combination id lists its roles separated by commas, so an id such as "a,b" stands
		// for a combination of two roles.
		RoleCombination roleCombination = RoleCombination.roleCombination(roleRequestDocument.getData()
				.getId());

		// Validation runs before any change, so an invalid combination never reaches
		// addRoleCombination and the administrator stays as it was.
		ValidationResult result = service().validateAddRoleCombination(adminId, roleCombination);
		if (result.isValid()) {
			// The boolean result picks the status. When it is true the role was added and the
			// response is 201 Created. When it is false nothing changed and the response is 204.
			if (service().addRoleCombination(adminId, roleCombination)) {

				// Only the quoted combination is passed as an argument. The ${authentee} and
				// ${affectedUser} tokens stay in the template string as written.
				helpdeskLogger.log(adminId,"Administrator ${authentee} added role %s to administrator ${affectedUser}", //
						LogUtil.quote(roleCombination));

				// The Location header is the role URI built from the combination's comma-separated
				// string, so it matches the id the DELETE endpoint accepts.
				return Response.created(link(adminId, roleCombination))
						.build();
			}

			// The unchanged case is logged too, so attempts that add nothing still leave a
			// helpdesk record.
			helpdeskLogger.log(adminId, "Administrator ${authentee} tried to add role %s to user administrator ${affectedUser} that already had the role.", //
					LogUtil.quote(roleCombination));
			return Response.noContent()
					.build();
		}

		// Invalid input never reaches the service's add call, and the error response is built from
		// the validation errors alone.
		return errorMapper.withJsonApiAttributesMapper("role")
				.mapToResponse(result.getErrors());
	}

	@Operation(//
			summary = "Check admin role", //
			description = "Checks if an administrator has the specific role.\n" + // align
					"<div class=\"iam-resource-return\">Response if the administrator has the role or not.</div>", //
			tags = { "Administrators", "User Roles" }, //
			extensions = @Extension(properties = @ExtensionProperty(name = "x-internal", value = "true")))

	@ApiResponses({ //
			@ApiResponse(//
					responseCode = "200", description = "The administrator has the specified role.", //
					content = { //
							@Content(mediaType = "application/vnd.api+json", //
									schema = @Schema(implementation = AdministratorRoleDataResourceDocument.class)), //
							@Content(mediaType = "application/json", //
									schema = @Schema(implementation = AdministratorRoleDataResourceDocument.class)) }),
			@ApiResponse(//
					responseCode = "404",//
					description = "The administrator does not exist or does not have the specified role.",//
					content = { //
							@Content(mediaType = "application/vnd.api+json", //
									schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")), //
							@Content(mediaType = "application/json", //
									schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")), //
					}) //
	})
	@GET
	@Produces({ "application/vnd.api+json", "application/json;qs=0.9" })
	@Path("{rolename}")
	public Response retrieveRole(
			@Parameter(description = "The identification of the administrator.") @PathParam("adminId") String adminId,
			@Parameter(description = "The role to check.") @PathParam("rolename") String roleName) {

		// The path segment is parsed as a single Role, not as a combination. Combinations are
		// handled only by add, remove and replace.
		Role role = Role.parseRole(roleName);

		Administrator administrator = service().getAdministrator(adminId);

		// Membership is checked against the administrator's current roles. A missing role leads to
		// the 404 branch below, not to an exception.
		if (administrator.roles()
				.has(role)) {
			// The resource id echoes the path value exactly as sent, while the self link is built
			// from role.formatRole().
			return Response.ok(ResourceObject.builder("administrator.role", roleName)
					.linkSelf(link(adminId, role))
					.document())
					.build();
		}

		// A 404 with an error document is returned and logged, and this differs from the bare 404
		// returned by removeRoleCombination.
		return ErrorResponse.notFound()
				.log("The administrator does not have the requested role")
				.build()
				.toResponse();
	}

	@Operation(//
			summary = "Remove admin role", //
			description = "Removes the specified role or role combination from the administrator.\n" + // align
					"<div class=\"iam-resource-return\">Response that role was deleted.</div>", //
			tags = { "Administrators", "User Roles" }, //
			extensions = @Extension(properties = @ExtensionProperty(name = "x-internal", value = "true")))

	@ApiResponses({ //
			@ApiResponse(//
					responseCode = "204", description = "Removed the specified role from the administrator."), //
			@ApiResponse(//
					responseCode = "404",//
					description = "The administrator does not exist or does not have the role to be removed.",//
					content = { //
							@Content(mediaType = "application/vnd.api+json", //
									schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")), //
							@Content(mediaType = "application/json", //
									schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")), //
					}) //
	})
	@DELETE
	@Consumes("application/json")
	@Produces({ "application/vnd.api+json", "application/json;qs=0.9" })
	@Path("{rolename}")
	public Response removeRoleCombination(
			@Parameter(description = "The identification of the administrator.") @PathParam("adminId") String adminId,
			@Parameter(description = "The role to remove.") @PathParam("rolename") String roleName) {

		// As in add, the path segment is read as a combination, so a DELETE on ".../roles/a,b"
		// removes that combination.
		RoleCombination combination = RoleCombination.roleCombination(roleName);
		ValidationResult result = service().validateRemoveRoleCombination(adminId, combination);

		if (result.isValid()) {
			// A false result means the administrator did not hold the combination. This gives a
			// 404 with no body, while true gives 204.
			if (service().removeRoleCombination(adminId, combination)) {

				// The remove messages quote asCommaSeparatedString(), whereas the add messages
				// quote the combination object itself.
				helpdeskLogger.log(adminId, "Administrator ${authentee} removed role %s from administrator ${affectedUser}.", //
						LogUtil.quote(combination.asCommaSeparatedString()));
				return Response.noContent()
						.build();
			}

			helpdeskLogger.log(adminId,"Administrator ${authentee} tried to remove role %s from administrator ${affectedUser} that did not have the role.", //
					LogUtil.quote(combination.asCommaSeparatedString()));
			return Response.status(Response.Status.NOT_FOUND)
					.build();
		}

		return errorMapper.withJsonApiAttributesMapper("role")
				.mapToResponse(result.getErrors());
	}

	@Operation(//
			summary = "Replace admin roles", //
			description = "Replaces the current roles with new ones. If the configuration defines\n" + // align
					"role combinations (as described by the plugin description), this\n" + // align
					"API will only allow one role or one role combination to be sent.\n" + // align
					"If the configuration only defines single roles, then sending\n" + // align
					"multiple roles is allowed.\n" + // align
					"<div class=\"iam-resource-return\">an empty response</div>", //
			tags = { "Administrators", "User Roles" }, //
			extensions = @Extension(properties = @ExtensionProperty(name = "x-internal", value = "true")))

	@ApiResponses({ //
			@ApiResponse(//
					responseCode = "200", description = "The specified roles were added to the administrator."), //
			@ApiResponse(//
					responseCode = "400",//
					description = "Some roles are not modifiable by the current admin.",//
					content = { //
							@Content(mediaType = "application/vnd.api+json", //
									schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")), //
							@Content(mediaType = "application/json", //
									schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")), //
					}), //
			@ApiResponse(//
					responseCode = "404",//
					description = "The administrator does not exist.",//
					content = { //
							@Content(mediaType = "application/vnd.api+json", //
									schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")), //
							@Content(mediaType = "application/json", //
									schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")), //
					}) //
	})
	@PUT
	@Consumes({ "application/vnd.api+json", "application/json" })
	@Produces({ "application/vnd.api+json", "application/json;qs=0.9" })
	public Response setRoles(
			@Parameter(description = "The identification of the administrator.") @PathParam("adminId") String adminId,
			@Parameter(description = "Collection of new roles.") @NotNull @Valid CollectionDocument<Role> request) {

		// Duplicate ids in the request collapse here because they are gathered into a Set before
		// validation.
		Set<RoleCombination> combinations = extractRoleCombinations(request);

		ValidationResult result = service().validateSetRoleCombinations(adminId, combinations);

		if (result.isValid()) {

			// The return value, if any, is not used: once validation passes the response is always
			// 200 with no body.
			service().setRoleCombinations(adminId, combinations);

			// All new combinations are written as one joined string from commaSeparated.
			helpdeskLogger.log(adminId, "Administrator ${authentee} changed roles of administrator ${affectedUser} to: %s.", //
					commaSeparated(combinations));

			return Response.ok()
					.build();
		}

		// Errors are mapped against the request's data entries so that each error can point at the
		// array element it concerns.
		return errorMapper.withJsonApiArrayParameterMapper(request.getData())
				.mapToResponse(result.getErrors());
	}

	/**
	 * Joins combinations with ", " while each combination already uses commas inside. For
	 * combinations whose strings are "x,y" and "z" the result is "x,y, z" or "z, x,y", since the
	 * set's iteration order is not fixed.
	 */
	private String commaSeparated(Set<RoleCombination> roleCombinations) {
		return roleCombinations.stream()
				.map(RoleCombination::asCommaSeparatedString)
				.collect(Collectors.joining(", "));
	}

	/**
	 * Calls get() on every use, and add and remove each call it at least twice: once to validate
	 * and once to change the roles.
	 */
	private AdministratorManagementService service() {
		return administratorService.get();
	}

	/**
	 * Builds a bare resource object to add to a collection, whereas retrieveRole calls document()
	 * to wrap a single object as a whole document.
	 */
	private ResourceObject<Void> toResourceObject(String adminId, Role role) {

		return ResourceObject.builder("administrator.role", role.formatRole())
				.linkSelf(link(adminId, role))
				.build();
	}

	/**
	 * Only each entry's id is read, and any type or attributes are ignored. Empty data gives an
	 * empty set, which is still passed to validation and, if valid, to setRoleCombinations.
	 */
	private Set<RoleCombination> extractRoleCombinations(CollectionDocument<Role> request) {
		return request.getData()
				.stream()
				.map(ResourceObject::getId)
				.map(RoleCombination::roleCombination)
				.collect(Collectors.toSet());

	}

	/**
	 * Builds the self link from the request's external URI info, this resource class and the
	 * formatted role, then fills the {adminId} template through build(adminId).
	 */
	private URI link(String adminId, Role role) {
		return Resources.link(uriInfo.get(), AdministratorRolesResource.class, role.formatRole())
				.build(adminId)
				.getUri();
	}

	/**
	 * Same as the Role overload but uses the comma-separated form, so a combination of "a" and "b"
	 * gets a link ending in that "a,b" string.
	 */
	private URI link(String adminId, RoleCombination combination) {
		return Resources.link(uriInfo.get(), AdministratorRolesResource.class, combination.asCommaSeparatedString())
				.build(adminId)
				.getUri();
	}

}
