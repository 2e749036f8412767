/*
 * Serves a user's roles as a JSON:API sub-resource: list, add, check, remove and replace-all.
 * Every handler first turns the raw {userId} path value into a UserId through UserIdResolver. It
 * then works through RoleService, and every returned self or Location link is built from this
 * class's path template with that UserId. The add, remove and replace handlers share one order:
 * editability check, then role validation, then mutation. Validation errors are turned into
 * responses by ValidationToErrorMapper, and each add or remove attempt and every full replace is
 * recorded in the helpdesk log.
 */
package com.taldezo.iam.admin.infrastructure.resource.prot.user;

import ch.ergon.restal.jsonapi.document.data.CollectionDocument;
import ch.ergon.restal.jsonapi.document.data.ResourceDocument;
import ch.ergon.restal.jsonapi.document.data.ResourceObject;
import ch.ergon.restal.jsonapi.document.request.RequestDocument;

import com.taldezo.iam.admin.application.service.role.RoleService;
import com.taldezo.iam.admin.domain.model.user.UserSpecificSettings;
import com.taldezo.iam.admin.infrastructure.generated.transfer.response.user.UserRoleDataCollectionDocument;
import com.taldezo.iam.admin.infrastructure.generated.transfer.response.user.UserRoleDataResourceDocument;
import com.taldezo.iam.admin.infrastructure.service.user.UserIdResolver;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.base.api.infrastructure.uri.ExternalUriInfo;
import com.taldezo.iam.base.infrastructure.error.ErrorResponse;
import com.taldezo.iam.base.infrastructure.mapper.ValidationToErrorMapper;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.role.Role;
import com.taldezo.iam.common.domain.model.role.RolesUtil;
import com.taldezo.iam.common.infrastructure.resource.Resources;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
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
import jakarta.ws.rs.core.Link;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.net.URI;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Roles are addressed as /users/{userId}/roles/{rolename}; when links are built, {userId} is
 * filled by build(userId) and the role text becomes the last segment.
 */
@Path("/users/{userId}/roles")
public class UserRolesResource {

    /**
     * Technical log for rejected requests; administrator actions go to helpdeskLogger instead.
     */
    private static final ELogger LOG = ELoggerFactory.getLogger(UserRolesResource.class);

    /**
     * Request body shown as the example in the API docs for adding a role: the resource id carries
     * the role name and the type is user.role.
     */
    private static final String ADD_ROLE_EXAMPLE =
            "{\n" +
            "\t\"data\": {\n" +
            "\t\t\"id\": \"roleName\",\n" +
            "\t\t\"type\": \"user.role\"\n" +
            "\t}\n" +
            "}\n";

    /**
     * Used only to build self and Location links, so links follow the request's external URI
     * rather than an internal one.
     */
    private final Provider<ExternalUriInfo> uriInfo;

    /**
     * Like the other Provider fields, this is dereferenced with get() inside each handler, so the
     * instance is looked up at call time rather than fixed when the resource is constructed.
     */
    private final Provider<RoleService> roleService;

    /**
     * Answers whether the target user may be edited; consulted only by the mutating handlers,
     * never by the two GET handlers.
     */
    private final Provider<UserSpecificSettings> settings;

    /**
     * Messages use the ${authentee} and ${affectedUser} placeholders plus %s arguments, and every
     * call passes the affected UserId.
     */
    private final HelpdeskLogger helpdeskLogger;

    private final ValidationToErrorMapper errorMapper;

    private final Provider<UserIdResolver> userIdResolver;

    @Inject
    public UserRolesResource(
            Provider<ExternalUriInfo> uriInfo,
            Provider<RoleService> roleService,
            Provider<UserSpecificSettings> settings,
            HelpdeskLogger logger,
            ValidationToErrorMapper errorMapper,
            Provider<UserIdResolver> userIdResolver) {

        this.uriInfo = uriInfo;
        this.roleService = roleService;
        this.settings = settings;
        this.helpdeskLogger = logger;
        this.errorMapper = errorMapper;
        this.userIdResolver = userIdResolver;
    }

    @Operation(summary = "List user roles",
            description = """
                    Retrieves the user roles.
                    <div class="iam-resource-return">The roles of the user.</div>""",
            tags = {"User Roles"})
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "User roles retrieved.",
                    content = {
                            @Content(mediaType = "application/vnd.api+json", schema = @Schema(implementation = UserRoleDataCollectionDocument.class)),
                            @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation = UserRoleDataCollectionDocument.class))
                    }),
            @ApiResponse(responseCode = "404", description = "The user does not exist.",
                    content = {
                            @Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                            @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
                    })})
    @GET
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    public Response retrieveRoles(@PathParam("userId") @Parameter(schema = @Schema(type = "string")) String userIdParam) {

        // The resolved UserId, not the raw path text, is what RoleService receives and what fills
        // {userId} in the generated links.
        final UserId userId = userIdResolver.get().resolve(userIdParam);

        final Set<Role> userRoles = roleService.get().getUserRoles(userId);
        final CollectionDocument<Void> document = new CollectionDocument<>();

        // One resource object per role, with formatRole() as both the id and the last link
        // segment; for user u1 and a role formatted as admin, the self link ends in
        // /users/u1/roles/admin. An empty role set yields an empty collection with status 200.
        for (final Role role : userRoles) {
            final Link.Builder roleSelfLinkBuilder = Resources.link(uriInfo.get(), UserRolesResource.class, role.formatRole());
            final ResourceObject<Void> roleResource = ResourceObject
                    .builder("user.role", role.formatRole())
                    .linkSelf(roleSelfLinkBuilder.build(userId).getUri())
                    .build();

            document.add(roleResource);
        }

        return Response.ok(document).build();
    }

    @Operation(summary = "Add specified role",
            description = """
                    Adds the specified role to the user.
                    <div class="iam-resource-return">Response that the role was added or already existed.</div>""",
            tags = {"User Roles"})
    @ApiResponses(value = {
            @ApiResponse(responseCode = "201", description = "The specified role was added to the user."),
            @ApiResponse(responseCode = "204", description = "The user already had the specified role."),
            @ApiResponse(responseCode = "403", description = "The user is not editable.",
                    content = {
                            @Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                            @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
                    }),
            @ApiResponse(responseCode = "404", description = "The user does not exist.",
                    content = {
                            @Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                            @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
                    })})
    @POST
    @Consumes({"application/vnd.api+json", MediaType.APPLICATION_JSON})
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    public Response addRole(
            @PathParam("userId") @Parameter(schema = @Schema(type = "string")) String userIdParam,
            @NotNull @Valid @RequestBody(
                    required = true,
                    description = "A document containing a resource object where the 'id' is the name of the role to add. "
                            + "Note that 'type' must always be "
                            + "'user.role'.",
                    content = {
                            @Content(
                                    mediaType = "application/vnd.api+json",
                                    schema = @Schema(ref = "json-api.yaml#/components/schemas/ResourceDocumentIdentifierRequest"),
                                    examples = @ExampleObject(name = "Add role", value = ADD_ROLE_EXAMPLE)),
                            @Content(
                                    mediaType = MediaType.APPLICATION_JSON,
                                    schema = @Schema(ref = "json-api.yaml#/components/schemas/ResourceDocumentIdentifierRequest"),
                                    examples = @ExampleObject(name = "Add role", value = ADD_ROLE_EXAMPLE))
                    }) RequestDocument<Void> roleRequestDocument) {

        final UserId userId = userIdResolver.get().resolve(userIdParam);

        // Runs before the role is parsed or validated, so the editability outcome is settled
        // before the request body is looked at.
        settings.get().failIfUserNotEditable();

        // Only the data id of the body is read and parsed into a Role; the type member is not
        // inspected here.
        final Role role = Role.parseRole(roleRequestDocument.getData().getId());
        // Validation looks at the role alone; errors are reported against the attribute name role.
        final ValidationResult result = roleService.get().validateAddRole(role);
        if (!result.isValid()) {
            return errorMapper.withJsonApiAttributesMapper("role").mapToResponse(result.getErrors());
        }

        // The boolean tells a new assignment (true) from one the user already had (false), which
        // picks 201 or 204 below.
        final boolean roleAdded = roleService.get().addRoleToUser(userId, role);

        if (roleAdded) {

            // Same link shape as in retrieveRoles, used as the Location header of the 201
            // response.
            final URI link = Resources.link(uriInfo.get(), UserRolesResource.class, role.formatRole()).build(userId).getUri();

            helpdeskLogger.log(userId, "Administrator ${authentee} added role %s to user ${affectedUser}.", LogUtil.quote(role));
            return Response.created(link).build();
        } else {
            // An attempt that changes nothing is still written to the helpdesk log before
            // answering 204.
            helpdeskLogger.log(userId, "Administrator ${authentee} tried to add role %s to user ${affectedUser} but user already had the role.",
                    LogUtil.quote(role));
            return Response.noContent().build();
        }
    }

    @Operation(summary = "Check user role",
            description = """
                    Checks if a user has the specific role.
                    <div class="iam-resource-return">Response if the user has the role or not.</div>""",
            tags = {"User Roles"})
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "The user has the specified role.",
                    content = {
                            @Content(mediaType = "application/vnd.api+json", schema = @Schema(implementation = UserRoleDataResourceDocument.class)),
                            @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation = UserRoleDataResourceDocument.class))
                    }),
            @ApiResponse(responseCode = "404", description = "The user does not exist or does not have the specified role.",
                    content = {
                            @Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                            @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
                    })})
    @GET
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    @Path("{rolename}")
    public Response retrieveRole(
            @PathParam("userId") @Parameter(schema = @Schema(type = "string")) String userIdParam,
            @Parameter(description = "The role to check.") @PathParam("rolename") String roleName) {
        final UserId userId = userIdResolver.get().resolve(userIdParam);

        // The role is parsed only for the check, while the returned id and self link use roleName
        // exactly as it arrived in the path.
        if (roleService.get().hasUserRole(userId, Role.parseRole(roleName))) {
            final ResourceDocument<Void> document = ResourceObject.builder("user.role", roleName)
                    .linkSelf(Resources.link(uriInfo.get(), UserRolesResource.class, roleName).build(userId).getUri())
                    .document();
            return Response.ok(document).build();
        } else {
            // roleName comes straight from the URL, so it is logged through logSafeQuote; the 404
            // does not say whether the user or the role was missing.
            LOG.info("The user does not have the requested role: " + LogUtil.logSafeQuote(roleName));
            return ErrorResponse.notFound().build().toResponse();
        }
    }

    @Operation(summary = "Remove specified role",
            description = """
                    Removes the specified role from the user.
                    <div class="iam-resource-return">Response that role was deleted.</div>""",
            tags = {"User Roles"})
    @ApiResponses(value = {
            @ApiResponse(responseCode = "204", description = "Removed the specified role from the user."),
            @ApiResponse(responseCode = "403", description = "The user is not editable.",
                    content = {
                            @Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                            @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
                    }),
            @ApiResponse(responseCode = "404",
                    description = "The user does not exist or does not have the\nrole to be removed.\n",
                    content = {
                            @Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                            @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
                    })})
    @DELETE
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    @Path("{rolename}")
    public Response removeRole(
            @PathParam("userId") @Parameter(schema = @Schema(type = "string")) String userIdParam,
            @Parameter(description = "The role to remove.") @PathParam("rolename") String roleName) {

        final UserId userId = userIdResolver.get().resolve(userIdParam);

        // Unlike addRole, this handler checks editability itself and returns 403 with an error
        // document after an info log.
        if (!settings.get().isEditable()) {
            LOG.info("User " + LogUtil.logSafeQuote(userId) + " is not editable");
            return ErrorResponse.forbidden().build().toResponse();
        }

        final Role role = Role.parseRole(roleName);
        // As in addRole, the role is validated on its own before any change is made.
        final ValidationResult result = roleService.get().validateRemoveRole(role);
        if (!result.isValid()) {
            return errorMapper.withJsonApiAttributesMapper("role").mapToResponse(result.getErrors());
        }

        // Returns false when the user did not hold the role; that case answers a bare 404 with no
        // error document, whereas retrieveRole builds one through ErrorResponse.
        final boolean roleRemoved = roleService.get().removeRoleFromUser(userId, role);

        if (roleRemoved) {
            helpdeskLogger.log(userId, "Administrator ${authentee} removed role %s from user ${affectedUser}.",
                    LogUtil.quote(role));
            return Response.noContent().build();
        } else {
            helpdeskLogger.log(userId,
                    "Administrator ${authentee} tried to remove role %s from user ${affectedUser} but user did not have the role.",
                    LogUtil.quote(role));
            return Response.status(Response.Status.NOT_FOUND).build();
        }
    }

    @Operation(summary = "Replace all roles",
            description = """
                    Replaces all roles with the new ones.
                    <div class="iam-resource-return">The updated set of roles of this user.</div>""",
            extensions = @Extension(properties = @ExtensionProperty(name = "x-internal", value = "true")),
            tags = {"User Roles"})
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "The specified role was added to the user."),
            @ApiResponse(responseCode = "204", description = "The user already had the specified role."),
            @ApiResponse(responseCode = "400", description = "Some roles are not modifiable by the current admin.",
                    content = {
                            @Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                            @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
                    }),
            @ApiResponse(responseCode = "403", description = "The user is not editable.",
                    content = {
                            @Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                            @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
                    }),
            @ApiResponse(responseCode = "404", description = "The user does not exist.",
                    content = {
                            @Content(mediaType = "application/vnd.api+json", schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                            @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
                    })})
    @PUT
    @Consumes({"application/vnd.api+json", MediaType.APPLICATION_JSON})
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    public Response updateRoles(
            @PathParam("userId") @Parameter(schema = @Schema(type = "string")) String userIdParam,
            @Parameter(description = "Collection of new roles.") @NotNull @Valid CollectionDocument<Role> request) {

        final UserId userId = userIdResolver.get().resolve(userIdParam);

        // Same editability gate as removeRole, and it also runs before the body is read.
        if (!settings.get().isEditable()) {
            LOG.info("User " + LogUtil.logSafeQuote(userId) + " is not editable");
            return ErrorResponse.forbidden().build().toResponse();
        }

        // Builds the complete target set; ids are de-duplicated and entries without an id are
        // dropped.
        final Set<Role> newRoles = extractRoles(request);
        // Unlike the single-role checks, this validation also gets the user, so it can judge the
        // new set against that user.
        final ValidationResult result = roleService.get().validateSetRoles(userId, newRoles);
        if (!result.isValid()) {
            // Errors are mapped against the request's data array so that each one points at the
            // offending entry.
            return errorMapper.withJsonApiArrayParameterMapper(request.getData())
                    .mapToResponse(result.getErrors());
        }

        // The returned set describes the roles after the update, and it is what gets logged, not
        // the requested set.
        final Set<Role> updatedRoles = roleService.get().setUserRoles(userId, newRoles);

        logUserRolesChange(userId, updatedRoles);

        // Answers 200 with an empty body; the updated roles are not echoed back.
        return Response.ok().build();
    }

    /**
     * Writes one helpdesk entry per replace; the text depends on whether any role remains.
     */
    private void logUserRolesChange(UserId userId, Set<Role> updatedRoles) {
        final String resultingRoles = RolesUtil.rolesToCommaSeparatedString(updatedRoles);

        // A blank comma-separated string, for example from an empty updatedRoles set, is logged as
        // removal of all roles.
        if (StringUtils.isBlank(resultingRoles)) {
            helpdeskLogger.log(userId, "Administrator ${authentee} removed all roles on user ${affectedUser}.");
        } else {
            helpdeskLogger.log(userId, "Administrator ${authentee} updated roles on user ${affectedUser}. User has roles: %s.",
                    LogUtil.quote(resultingRoles));
        }
    }

    /**
     * For ids ["a", "a", null] the result is the set {a}: nulls are filtered before parseRole, and
     * the Set collector collapses duplicates.
     */
    private Set<Role> extractRoles(CollectionDocument<Role> request) {
        return request.getData().stream()
                .map(ResourceObject::getId)
                .filter(Objects::nonNull) // resource objects without id are skipped
                .map(Role::parseRole)
                .collect(Collectors.toSet());
    }

}
