/*
 * Serves a single user at /users/{userId} with read, delete and username-change endpoints. Each
 * endpoint turns the raw path segment into a UserId through a resolver obtained per request. The
 * two modifying endpoints first call failIfUserNotEditable, then delegate to UserAdminService, and
 * only afterwards write a helpdesk log entry. Reading loads the user, maps its persistent part
 * with Orika, passing extra auth-method keys through the MappingContext, then appends its filtered
 * context data. Renaming validates the new name first and turns validation errors into a 400 whose
 * field names match the request body.
 */
package com.taldezo.iam.admin.infrastructure.resource.prot.user;

import ch.ergon.restal.jsonapi.document.data.ResourceDocument;
import ch.ergon.restal.jsonapi.document.data.ResourceObject;

import com.taldezo.iam.admin.application.service.authmethod.AuthenticationMethodService;
import com.taldezo.iam.admin.application.service.user.UserAdminService;
import com.taldezo.iam.admin.domain.model.user.UserSpecificSettings;
import com.taldezo.iam.admin.infrastructure.generated.transfer.response.user.UserDataResourceDocument;
import com.taldezo.iam.admin.infrastructure.service.user.UserIdResolver;
import com.taldezo.iam.admin.infrastructure.transfer.request.user.tokens.ChangeUsernameRequest;
import com.taldezo.iam.admin.infrastructure.transfer.response.user.UserData;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.base.api.infrastructure.uri.ExternalUriInfo;
import com.taldezo.iam.base.infrastructure.mapper.FieldMapper;
import com.taldezo.iam.base.infrastructure.mapper.ValidationToErrorMapper;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.infrastructure.mapper.MapBasedFieldMapper;
import com.taldezo.iam.common.infrastructure.mapper.OrikaMapperUtils;
import com.taldezo.iam.common.infrastructure.resource.Resources;
import com.taldezo.iam.log.api.helpdesk.HelpdeskLogger;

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
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import java.util.Map;

import ma.glasnost.orika.MapperFacade;
import ma.glasnost.orika.MappingContext;

@Path("/users/{userId}")
public class UserResource
{
    /**
     * Shared Orika facade; the request-specific data travels on a fresh MappingContext per call
     * rather than on the facade.
     */
    private final MapperFacade mapper;

    private final Provider<ExternalUriInfo> uriInfo;
    private final HelpdeskLogger helpdeskLogger;
    /**
     * Every Provider field is read with get() at the point of use, so each call obtains its
     * instance from the injector.
     */
    private final Provider<UserAdminService> userServiceProvider;
    /**
     * Used only for its editability gate before delete and rename.
     */
    private final Provider<UserSpecificSettings> settings;
    /**
     * Used only to supply the additional active auth method keys placed on the mapping context
     * during retrieve.
     */
    private final Provider<AuthenticationMethodService> tokenService;
    private final ValidationToErrorMapper errorMapper;
    private final Provider<UserIdResolver> userIdResolver;

    @Inject
    public UserResource(final Provider<ExternalUriInfo> uriInfo,
            final MapperFacade mapper,
            final HelpdeskLogger logger,
            final Provider<UserAdminService> userServiceProvider,
            final Provider<UserSpecificSettings> settings,
            final Provider<AuthenticationMethodService> tokenService,
            final ValidationToErrorMapper errorMapper,
            final Provider<UserIdResolver> userIdResolver)
    {
        this.uriInfo = uriInfo;
        this.mapper = mapper;
        this.userServiceProvider = userServiceProvider;
        this.helpdeskLogger = logger;
        this.settings = settings;
        this.tokenService = tokenService;
        this.errorMapper = errorMapper;
        this.userIdResolver = userIdResolver;
    }

    @GET
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    @Operation(
            description = "Retrieves the available information about a user.\n" +
                    "<div class=\"iam-resource-return\">The available information about the user.</div>",
            tags = "Users",
            summary = "Get user info")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Requested user found.",
                    content = {@Content(mediaType = "application/vnd.api+json",
                            schema = @Schema(implementation = UserDataResourceDocument.class)),
                            @Content(mediaType = "application/json",
                                    schema = @Schema(implementation = UserDataResourceDocument.class))}),
            @ApiResponse(responseCode = "404", description = "The user does not exist or cannot be retrieved with the current configuration.",
                    content = {@Content(mediaType = "application/vnd.api+json",
                            schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                            @Content(mediaType = "application/json",
                                    schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))})
    })
    public Response retrieve(@PathParam("userId") @Parameter(schema = @Schema(type = "string")) String userIdParam)
    {
        UserId userId = userIdResolver.get().resolve(userIdParam);
        UserData data = retrieveUserData(userId);
        // The resource object's id is the user id value. Its self link is built from this class's
        // path template with the same userId filled into {userId}, so it points back at this
        // endpoint.
        ResourceDocument<UserData> document = ResourceObject.builder(userId.getValue(), data)
                .linkSelf(Resources.uri(uriInfo.get(), UserResource.class).build(userId))
                .document();
        return Response.ok(document).build();
    }

    private UserData retrieveUserData(UserId userId)
    {
        // loadUser takes the raw string value, not the UserId; the result bundles the persistent
        // user with its filtered context data.
        UserAdminService.AdminappUser user = userServiceProvider.get().loadUser(userId.getValue());
        MappingContext mappingContext = OrikaMapperUtils.initMappingContext();
        // Set before mapper.map is called, so the keys are available as a context property during
        // this mapping only; the property name is the key under which they can be read.
        mappingContext.setProperty("additionalActiveAuthMethodKeys", tokenService.get().getAdditionalActiveAuthMethodKeys());
        // Only persistentUser() goes through Orika; the context data is copied by hand below.
        UserData userData = mapper.map(user.persistentUser(), UserData.class, mappingContext);
        // Each filtered context entry is added one by one after mapping, so these entries are
        // applied last.
        for (Map.Entry<String, Object> entry : user.filteredContextData().entrySet())
        {
            userData.addContextData(entry.getKey(), entry.getValue());
        }
        return userData;
    }

    @DELETE
    @Consumes("application/json")
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    @Operation(
            description = "Deletes an existing user.\n" +
                    "<div class=\"iam-resource-return\">A Response indicating whether the user was successfully deleted or not.</div>",
            tags = "Users",
            summary = "Delete existing user")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "204", description = "The user has been deleted."),
            @ApiResponse(responseCode = "403", description = "The user is not editable.",
                    content = {@Content(mediaType = "application/vnd.api+json",
                            schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                            @Content(mediaType = "application/json",
                                    schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))}),
            @ApiResponse(responseCode = "404", description = "The user does not exist.",
                    content = {@Content(mediaType = "application/vnd.api+json",
                            schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                            @Content(mediaType = "application/json",
                                    schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))})
    })
    public Response delete(@PathParam("userId") @Parameter(schema = @Schema(type = "string")) String userIdParam)
    {
        UserId userId = userIdResolver.get().resolve(userIdParam);
        // failIfUserNotEditable returns nothing, so it can stop the request only by throwing; in
        // that case nothing is deleted and nothing is logged.
        settings.get().failIfUserNotEditable();
        userServiceProvider.get().deleteUser(userId);
        // Logged only after deleteUser has returned, so an exception from the deletion leaves no
        // helpdesk entry.
        helpdeskLogger.log(userId, "Administrator ${authentee} deleted user ${affectedUser}.");
        // 204 with no body.
        return Response.status(Response.Status.NO_CONTENT).build();
    }

    @Path("/username/change")
    @POST
    @Consumes("application/json")
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    @Operation(
            description = "Changes the username (identity) of the user.\n" +
                    "<div class=\"iam-resource-return\">response indicating whether or not the username was changed.</div>",
            tags = "Users",
            summary = "Change username")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Username was successfully changed."),
            @ApiResponse(responseCode = "403", description = "The user is not editable.",
                    content = {@Content(mediaType = "application/vnd.api+json",
                            schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                            @Content(mediaType = "application/json",
                                    schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))}),
            @ApiResponse(responseCode = "404", description = "The user does not exist.",
                    content = {@Content(mediaType = "application/vnd.api+json",
                            schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                            @Content(mediaType = "application/json",
                                    schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))})
    })
    public Response changeUsername(@PathParam("userId") @Parameter(schema = @Schema(type = "string")) String userIdParam,
            @Parameter(description = "Contains the new desired username.")
            @NotNull @Valid ChangeUsernameRequest request)
    {
        UserId userId = userIdResolver.get().resolve(userIdParam);
        // The editability check runs before validation, so a non-editable user gets the refusal
        // even when the new name is invalid.
        settings.get().failIfUserNotEditable();
        String newUsername = request.getNewUsername();
        // Only the new name is validated here; an invalid result returns 400 before changeUsername
        // is reached, so nothing is changed or logged.
        ValidationResult validationResult = userServiceProvider.get().validate(newUsername);
        if (!validationResult.isValid())
        {
            // Validation errors name the field "username", but the request property is
            // "newUsername"; the field mapper renames it, so an error on "username" is reported
            // with a source pointer to "newUsername".
            return errorMapper.withFieldToSourcePointerMapper(usernameChangeFieldMapper())
                              .withStatus(Response.Status.BAD_REQUEST)
                              .mapToResponse(validationResult.getErrors());
        }
        userServiceProvider.get().changeUsername(userId.getValue(), newUsername);
        // LogUtil.quote(newUsername) is the argument for the %s in the message.
        helpdeskLogger.log(userId, "Administrator ${authentee} changed the username of user ${affectedUser} to %s.",
                LogUtil.quote(newUsername));
        // 200 with an empty body, while delete answers 204 for a comparable success.
        return Response.ok().build();
    }

    /**
     * Holds a single mapping, from the validator's field name "username" to the request body's
     * "newUsername"; a field with any other name gets no mapping from it.
     */
    private FieldMapper usernameChangeFieldMapper()
    {
        return MapBasedFieldMapper.builder()
                                  .mapping("username", "newUsername")
                                  .build();
    }
}
