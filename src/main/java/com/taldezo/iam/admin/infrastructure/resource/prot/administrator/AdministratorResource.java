/*
 * Serves the administrator REST endpoints under /administrators: list all, create, fetch one by id
 * and delete, answering in JSON:API form or plain JSON. Each handler passes the domain work to
 * AdministratorManagementService, turns the resulting Administrator entities into
 * AdministratorData documents through RestMapper, and wraps them in a JAX-RS Response. Creation
 * runs in a fixed order: convert the request, validate it, and only if it is valid create, log to
 * the helpdesk and answer 201 with a Location header. Deletion calls the service first and logs
 * afterwards. The class holds no mutable state, only final collaborators set once by injection.
 */
package com.taldezo.iam.admin.infrastructure.resource.prot.administrator;

import ch.ergon.restal.jsonapi.document.data.CollectionDocument;
import ch.ergon.restal.jsonapi.document.data.ResourceDocument;
import ch.ergon.restal.jsonapi.document.request.RequestDocument;

import com.taldezo.iam.admin.application.service.administrator.AdministratorManagementService;
import com.taldezo.iam.admin.domain.model.administrator.Administrator;
import com.taldezo.iam.admin.infrastructure.error.user.UserErrorCodeMapper;
import com.taldezo.iam.admin.infrastructure.generated.transfer.response.administrator.AdministratorDataCollectionDocument;
import com.taldezo.iam.admin.infrastructure.generated.transfer.response.administrator.AdministratorDataResourceDocument;
import com.taldezo.iam.admin.infrastructure.transfer.request.administrator.AdminCreateRequest;
import com.taldezo.iam.admin.infrastructure.transfer.response.administrator.AdministratorData;
import com.taldezo.iam.base.api.domain.model.validation.GenericError;
import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.base.api.infrastructure.uri.ExternalUriInfo;
import com.taldezo.iam.base.infrastructure.mapper.ValidationToErrorMapper;
import com.taldezo.iam.base.infrastructure.mapper.entity.RestMapper;
import com.taldezo.iam.base.infrastructure.mapper.jsonapi.JsonApiResourceMapper;
import com.taldezo.iam.base.misc.log.LogUtil;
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
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import java.net.URI;
import java.util.List;

/**
 * Every handler path is relative to this class path. Retrieve and delete add an /{adminId}
 * segment, and uri() builds Location headers from this same class.
 */
@Path("/administrators")
public class AdministratorResource {

    /**
     * Used only as the OpenAPI example for the create request body. It must be a compile-time
     * constant because annotation attribute values require one. It shows the client choosing the
     * username through data.id, with type administrator.creation.
     */
    private static final String ADMIN_CREATE_REQ_EXAMPLE = "{\n\t\"data\": {\n\t\t\"attributes\": {\n\t\t  \"surname\": \"Bond\",\n\t\t  \"givenname\": \"James\"\n\t\t},\n\t\t\"relationships\": {},\n\t\t\"type\": \"administrator.creation\",\n\t\t\"id\": \"testAdmin\"\n\t}\n}";
    private static final String ADMIN_CREATE_REQ_EXAMPLE_NAME = "Create admin request";

    /**
     * These two are Providers, so get() runs at each use through service() and uri(). Each call
     * receives whatever instance the injector supplies at that moment, not one fixed when the
     * resource was built.
     */
    private final Provider<ExternalUriInfo> uriInfo;
    private final Provider<AdministratorManagementService> administratorService;
    /**
     * Converts request documents into service commands and wraps entities into response documents,
     * so it is used both on the way in and on the way out.
     */
    private final RestMapper mapper;
    private final HelpdeskLogger helpdeskLogger;
    /**
     * Turns a failed ValidationResult into an error Response. It is configured on every failure
     * with an error code mapper, a status and an attribute mapper.
     */
    private final ValidationToErrorMapper errorMapper;

    /**
     * Only stores the injected collaborators and does no other work, so building the resource has
     * no side effects.
     */
    @Inject
    public AdministratorResource(
            Provider<ExternalUriInfo> uriInfo,
            Provider<AdministratorManagementService> administratorService,
            RestMapper mapper,
            HelpdeskLogger helpdeskLogger,
            ValidationToErrorMapper errorMapper) {
        this.uriInfo = uriInfo;
        this.administratorService = administratorService;
        this.mapper = mapper;
        this.helpdeskLogger = helpdeskLogger;
        this.errorMapper = errorMapper;
    }

    @GET
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    @Operation(summary = "Get all admins", description = "Returns all administrators.\n" +
            "<div class=\"iam-resource-return\">A collection document containing the administrators.</div>",
            tags = {"Administrators"},
            extensions = @Extension(
                    properties = {@ExtensionProperty(name = "x-internal", value = "true")}))
    @ApiResponse(responseCode = "200",
            description = "The response contains all administrators.",
            content = {
                    @Content(mediaType = "application/vnd.api+json",
                            schema = @Schema(implementation = AdministratorDataCollectionDocument.class)),
                    @Content(mediaType = "application/json",
                            schema = @Schema(implementation = AdministratorDataCollectionDocument.class))
            })
    public Response getAll() {
        // The service list is passed on unfiltered. Whatever it returns, an empty list included,
        // ends up in a 200 response, because this method has no other branch.
        List<Administrator> administrators = service().getAll();
        // Each Administrator becomes an AdministratorData resource inside a single JSON:API
        // collection document.
        CollectionDocument<AdministratorData> document = mapper.forEntities(administrators, AdministratorData.class).toCollection();
        return Response.ok(document).build();
    }

    /**
     * The client picks the administrator id itself through data.id, so a clash with an existing
     * username shows up as a validation error, not as a generated id.
     */
    @POST
    @Consumes({"application/vnd.api+json", "application/json"})
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    @Operation(summary = "Create new admin",
            description = "Creates a new administrator. " +
                    "The client must choose the username via JSON API's 'data.id' attribute.\n" +
                    "<div class=\"iam-resource-return\">A response containing the type and id attribute of the created administrator.\n"
                    + " The response contains a Location header referring to the created administrator.</div>",
            tags = {"Administrators"},
            extensions = @Extension(
                    properties = {@ExtensionProperty(name = "x-internal", value = "true")}))
    @ApiResponses({
            // Only 201, 400 and 409 are described. The choice between 400 and 409 is made in the
            // validation branch of create() below.
            @ApiResponse(responseCode = "201",
                    description = "A new administrator was created.",
                    content = {
                            @Content(mediaType = "application/vnd.api+json",
                                    schema = @Schema(implementation = AdministratorDataResourceDocument.class)),
                            @Content(mediaType = "application/json",
                                    schema = @Schema(implementation = AdministratorDataResourceDocument.class))
                    }),
            @ApiResponse(responseCode = "400",
                    description = "<div class=\"iam-error-code\"><table>\n<tr>\n<td>VALIDATION_FAILED</td>\n<td>The supplied attributes could not be validated successfully. See <a href=\"#validationFailures\">validation failures</a> for detail codes.</td>\n</tr>\n</table>\n</div>\n",
                    content = {
                            @Content(mediaType = "application/vnd.api+json",
                                    schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                            @Content(mediaType = "application/json",
                                    schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
                    }),
            @ApiResponse(responseCode = "409",
                    description = "<div class=\"iam-error-code\"><table>\n<tr>\n<td>USER_NOT_UNIQUE</td>\n<td>The supplied username already exists.</td>\n</tr>\n</table>\n</div>\n",
                    content = {
                            @Content(mediaType = "application/vnd.api+json",
                                    schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                            @Content(mediaType = "application/json",
                                    schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
                    })
    })
    public Response create(
            @Parameter(description = "The data for creating an administrator.")
            @NotNull @Valid
            @RequestBody(description = "The data for creating an administrator. See example for details.",
                    content = {
                            @Content(mediaType = "application/vnd.api+json",
                                    examples = @ExampleObject(name = ADMIN_CREATE_REQ_EXAMPLE_NAME,
                                            value = ADMIN_CREATE_REQ_EXAMPLE)),
                            @Content(mediaType = "application/json",
                                    examples = @ExampleObject(name = ADMIN_CREATE_REQ_EXAMPLE_NAME,
                                            value = ADMIN_CREATE_REQ_EXAMPLE))
                    })
            RequestDocument<AdminCreateRequest> requestDocument) {

        // Converts the JSON:API request into the service's command object, and the same object is
        // passed to both validate and create. @NotNull and @Valid on the parameter are checked by
        // Bean Validation before this body runs.
        AdministratorManagementService.CreateAdministrator creation = mapper.convert(requestDocument, AdministratorManagementService.CreateAdministrator.class);
        // Validation must come before create so that invalid input never reaches the service's
        // create call. Without this check, duplicates and bad attributes would reach creation
        // unchecked.
        ValidationResult validation = service().validate(creation);
        if (!validation.isValid()) {
            // The status is 409 only when the errors include NOT_UNIQUE on "username", even if
            // other errors come with it. Any other combination gives 400. For example, {username:
            // NOT_UNIQUE, surname: error} gives 409, while {surname: error} alone gives 400. All
            // errors are returned in the body in both cases.
            return errorMapper.withErrorCodeMapper(new UserErrorCodeMapper())
                    .withStatus(validation.hasError("username", GenericError.NOT_UNIQUE) ? Response.Status.CONFLICT
                            : Response.Status.BAD_REQUEST)
                    .withJsonApiAttributesMapper("username")
                    .mapToResponse(validation.getErrors());
        }
        // Reached only after validation passes. service() is called again here, so get() runs a
        // second time for this request.
        Administrator administrator = service().create(creation);
        // The first argument is the administrator id as a string. The message template carries a
        // ${authentee} placeholder and a %s, which is given the quoted id as the extra argument.
        helpdeskLogger.log(administrator.getId().asString(),
                "Administrator ${authentee} created administrator %s.",
                LogUtil.quote(administrator.getId()));
        // The created entity, not the request, is mapped, so the 201 body shows the state the
        // service stored.
        ResourceDocument<AdministratorData> document = map(administrator).toResourceDocument();
        // uri() supplies the Location header for the 201 response, and the mapped document is sent
        // as the body.
        return Response.created(uri(administrator)).entity(document).build();
    }

    /**
     * Fetches a single administrator by the id taken from the path.
     */
    @GET
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    @Path("/{adminId}")
    @Operation(summary = "Get admin info",
            description = "Retrieves the available information about an administrator.\n" +
                    "<div class=\"iam-resource-return\">The available information about the administrator.</div>",
            tags = {"Administrators"},
            extensions = @Extension(properties = {@ExtensionProperty(name = "x-internal", value = "true")}))
    @ApiResponses({
            // Both 200 and 404 are documented, but this method body builds only the 200 response
            // itself.
            @ApiResponse(responseCode = "200",
                    description = "Requested administrator found.",
                    content = {
                            @Content(mediaType = "application/vnd.api+json",
                                    schema = @Schema(implementation = AdministratorDataResourceDocument.class)),
                            @Content(mediaType = "application/json",
                                    schema = @Schema(implementation = AdministratorDataResourceDocument.class))
                    }),
            @ApiResponse(responseCode = "404",
                    description = "The administrator does not exist or cannot be retrieved with the current configuration.",
                    content = {
                            @Content(mediaType = "application/vnd.api+json",
                                    schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                            @Content(mediaType = "application/json",
                                    schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
                    })
    })
    public Response retrieve(
            @Parameter(description = "The identification of the administrator.")
            @PathParam("adminId") String adminId) {
        // The raw path string is handed straight to the service, with no parsing or checks here.
        Administrator administrator = service().getAdministrator(adminId);
        // Uses the same map() helper as create(), so a fetched administrator and a newly created
        // one serialise the same way.
        ResourceDocument<AdministratorData> document = map(administrator).toResourceDocument();
        return Response.ok(document).build();
    }

    /**
     * Deletes by path id. It answers 204 with no body when the service call returns normally.
     */
    @DELETE
    @Consumes({"application/json"})
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    @Path("/{adminId}")
    @Operation(summary = "Delete admin",
            description = "Deletes an existing administrator.\n" +
                    "<div class=\"iam-resource-return\">A Response indicating whether the Administrator was successfully deleted or not.</div>",
            tags = {"Administrators"},
            extensions = @Extension(
                    properties = {@ExtensionProperty(name = "x-internal", value = "true")}))
    @ApiResponses({
            // 403, for the last superadmin, and 404 are documented, but neither is produced in
            // this method body.
            @ApiResponse(responseCode = "204",
                    description = "The administrator has been deleted."),
            @ApiResponse(responseCode = "403",
                    description = "The administrator cannot be deleted. This is possible when\n"
                            + "attempting to delete the last administrator that has superadmin rights.\n",
                    content = {
                            @Content(mediaType = "application/vnd.api+json",
                                    schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                            @Content(mediaType = "application/json",
                                    schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
                    }),
            @ApiResponse(responseCode = "404",
                    description = "The administrator does not exist.",
                    content = {
                            @Content(mediaType = "application/vnd.api+json",
                                    schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                            @Content(mediaType = "application/json",
                                    schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
                    })
    })
    public Response delete(
            @Parameter(description = "The identification of the administrator.")
            @PathParam("adminId") String adminId) {
        // The helpdesk log below is reached only if this call returns without throwing, so a
        // failed deletion is never logged as done.
        service().deleteAdministrator(adminId);
        // Unlike the create log, this message names the target through ${affectedUser} and passes
        // no extra argument. adminId is given as the first argument.
        helpdeskLogger.log(adminId, "Administrator ${authentee} deleted administrator ${affectedUser}.");
        // NO_CONTENT is built with no entity, which matches the 204 response documented above with
        // no content.
        return Response.status(Response.Status.NO_CONTENT).build();
    }

    /*
     * private methods
     */

    private JsonApiResourceMapper<Administrator, AdministratorData> map(Administrator administrator) {
        // Shared by create() and retrieve() so that single-entity responses are mapped the same
        // way. The caller picks the document shape with toResourceDocument().
        return mapper.forEntity(administrator, AdministratorData.class);
    }

    private AdministratorManagementService service() {
        // Resolves the service Provider at every call, so one request may call get() more than
        // once, as create() does.
        return administratorService.get();
    }

    private URI uri(Administrator administrator) {
        // Builds the Location URI from the external URI info and this resource class, filling the
        // template with the administrator's id. uriInfo.get() is resolved at call time, like the
        // service.
        return Resources.uri(uriInfo.get(), AdministratorResource.class)
                .build(administrator.getId());
    }

}
