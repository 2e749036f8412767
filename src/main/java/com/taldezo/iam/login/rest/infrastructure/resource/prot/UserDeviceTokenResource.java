/*
 * Exposes REST operations with which the signed-in user lists, registers and deletes their own
 * device tokens, always acting on the user named by the request's principal. Each handler resolves
 * that user through authenticatedUser(), hands the work to the self-management service from its
 * provider, and turns the returned DeviceTokenInfo into JSON:API resource objects through
 * toResourceObjectBuilder. Registration validates the built request before calling the service,
 * and both registration and a successful delete write a helpdesk log entry only after the service
 * call returns. The resource holds no per-request state of its own; everything per-request comes
 * from the providers.
 */
package com.taldezo.iam.login.rest.infrastructure.resource.prot;

import ch.ergon.restal.jsonapi.document.data.CollectionDocument;
import ch.ergon.restal.jsonapi.document.data.ResourceObject;
import ch.ergon.restal.jsonapi.document.request.RequestDocument;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.base.infrastructure.mapper.ValidationToErrorMapper;
import com.taldezo.iam.common.api.domain.model.device.DeviceTokenId;
import com.taldezo.iam.common.api.infrastructure.annotation.RequiresWritableSession;
import com.taldezo.iam.common.application.exception.RequestDocumentAttributesMissingException;
import com.taldezo.iam.flow.shared.domain.model.devicetoken.DeviceTokenInfo;
import com.taldezo.iam.flow.shared.domain.model.devicetoken.RegisterDeviceTokenRequest;
import com.taldezo.iam.login.rest.infrastructure.generated.transfer.shared.response.my.MyDeviceTokenDataCollectionDocument;
import com.taldezo.iam.login.rest.infrastructure.generated.transfer.shared.response.my.MyDeviceTokenDataResourceDocument;
import com.taldezo.iam.login.rest.infrastructure.logger.ProtectedHelpdeskLogger;
import com.taldezo.iam.login.rest.infrastructure.transfer.shared.request.device.DeviceRegistrationRequest;
import com.taldezo.iam.login.rest.infrastructure.transfer.shared.response.my.MyDeviceTokenData;
import com.taldezo.iam.selfservice.domain.service.devicetoken.DeviceTokenSelfManagementService;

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
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;

import java.security.Principal;
import java.util.Optional;

import ma.glasnost.orika.MapperFacade;

/**
 * REST endpoint for managing the device tokens of the authenticated user.
 * Allows listing, registering and removing device tokens.
 */
@Path("/my/tokens/device-tokens")
public class UserDeviceTokenResource {

    /**
     * Held as a Provider and resolved with get() at each use, so the service instance is looked up
     * when a handler runs rather than once when this resource is built.
     */
    private final Provider<DeviceTokenSelfManagementService> deviceTokenSelfManagementService;
    /**
     * Receives helpdesk audit lines; it is called only after a token was actually registered or
     * deleted.
     */
    private final ProtectedHelpdeskLogger helpdeskLogger;
    /**
     * Resolved on every call to authenticatedUser(), so the name always comes from the principal
     * available at the moment the handler runs.
     */
    private final Provider<Principal> principalProvider;
    /**
     * Converts DeviceTokenInfo into the MyDeviceTokenData attributes exposed to clients;
     * toResourceObjectBuilder is its only user.
     */
    private final MapperFacade mapper;
    /**
     * Turns a failed ValidationResult into the HTTP error response of registerDeviceToken; unused
     * by the other handlers.
     */
    private final ValidationToErrorMapper errorMapper;

    /**
     * Constructor injecting the services and mappers used by this resource.
     *
     * @param deviceTokenSelfManagementService the service managing the user's device tokens.
     * @param logger                           from this module which logs to the helpdesk log.
     * @param principalProvider                the provider of the authenticated principal
     * @param mapper                           an ORIKA MapperFacade
     * @param errorMapper                      a mapper to map error messages to the response
     */
    @Inject
    public UserDeviceTokenResource(Provider<DeviceTokenSelfManagementService> deviceTokenSelfManagementService,
                                   ProtectedHelpdeskLogger logger,
                                   Provider<Principal> principalProvider,
                                   MapperFacade mapper,
                                   ValidationToErrorMapper errorMapper) {
        // All five collaborators are stored as given, with no null checks, so a missing dependency
        // would only show up when a handler first uses it.
        this.deviceTokenSelfManagementService = deviceTokenSelfManagementService;
        this.helpdeskLogger = logger;
        this.principalProvider = principalProvider;
        this.mapper = mapper;
        this.errorMapper = errorMapper;
    }

    /**
     * Retrieves the set of enabled and valid device tokens of the current user.
     */
    @Operation(
            tags = "Device Tokens",
            summary = "List tokens",
            description = "Retrieves the set of enabled and valid device tokens.\n" +
                    "<div class=\"iam-resource-return\">The (possibly empty) collection of enabled and valid device tokens.</div>"
    )
    @GET
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    @ApiResponses({
            // These response declarations only feed the generated API description; the method body
            // itself builds just the 200 response.
            @ApiResponse(
                    responseCode = "200",
                    description = "Available device tokens retrieved.",
                    content = {
                            @Content(
                                    mediaType = "application/vnd.api+json",
                                    schema = @Schema(implementation = MyDeviceTokenDataCollectionDocument.class)
                            ),
                            @Content(
                                    mediaType = MediaType.APPLICATION_JSON,
                                    schema = @Schema(implementation = MyDeviceTokenDataCollectionDocument.class)
                            )
                    }
            ),
            @ApiResponse(
                    responseCode = "401",
                    description = "Invalid or missing authentication.",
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
    @RequiresWritableSession
    public Response getEnabledAndValidDeviceTokens() {

        // Created before the service call so that a user with no enabled and valid tokens still
        // gets a 200 with an empty collection rather than an error.
        CollectionDocument<MyDeviceTokenData> document = new CollectionDocument<>();

        // The service is asked by the principal's name; which tokens count as enabled and valid is
        // decided entirely by the service, and the iteration order of its result becomes the order
        // in the response.
        for (DeviceTokenInfo deviceToken : deviceTokenSelfManagementService.get().getEnabledAndValidDeviceTokens(authenticatedUser())) {
            // Each token becomes a finished resource object here, whereas registration wraps the
            // same kind of builder into a single-resource document.
            document.add(toResourceObjectBuilder(deviceToken).build());
        }

        // Always 200; there is no branch here for an unknown user or a failing lookup, so any such
        // failure surfaces as whatever the service throws.
        return Response.ok(document).build();
    }

    /**
     * Registers a new device token for the authenticated user.
     */
    @Operation(
            tags = "Device Tokens",
            summary = "Register token",
            description = "Register device token.\n" +
                    "<p>\n" +
                    "Register a new device token by providing a JSON Web Key (JWK) public key and optionally a label and/or a serial ID of the device.\n" +
                    "</p>\n" +
                    "<p>\n" +
                    "The public key is represented as specified in JWK (RFC7517). Currently elliptic curve signatures (keys of type \"EC\") are supported.<br/>\n" +
                    "The following attributes are expected in the public key attribute (according to the JWK specification):\n" +
                    "<ul>\n" +
                    "<li>\"crv\" - the elliptic curve. Supported values are:\n<ul>\n" +
                    "<li>\"P-256\": for ES256 signatures</li>\n" +
                    "<li>\"P-256K\": for ES256K signatures</li>\n" +
                    "<li>\"P-384\": for ES384 signatures</li>\n" +
                    "<li>\"P-521\": for ES512 signatures</li>\n" +
                    "</ul>\n" +
                    "Please note: During registration all four values are always allowed, but for the other use cases of device tokens (e.g. authentication)\n" +
                    "it is possible to restrict (in the IAM configuration) which curves are allowed.</li>\n" +
                    "<li>\"x\" - the x coordinate of the base point.</li>\n" +
                    "<li>\"y\" - the y coordinate of the base point.</li>\n" +
                    "<li>\"kty\" - the key type - must be \"EC\"</li>\n" +
                    "<li>\"kid\" - a key identifier (optional)</li>\n" +
                    "</ul>\n" +
                    "</p>\n" +
                    "<div class=\"iam-resource-return\">A device token to be used during authentication.</div>"
    )
    @POST
    @Consumes({"application/vnd.api+json", MediaType.APPLICATION_JSON})
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    @ApiResponses({
            // Documentation only; in the body, the 200 comes from a successful registration and
            // the error response is whatever the error mapper produces from the validation errors.
            @ApiResponse(
                    responseCode = "200",
                    description = "Device token successfully registered.",
                    content = {
                            @Content(
                                    mediaType = "application/vnd.api+json",
                                    schema = @Schema(implementation = MyDeviceTokenDataResourceDocument.class)
                            ),
                            @Content(
                                    mediaType = MediaType.APPLICATION_JSON,
                                    schema = @Schema(implementation = MyDeviceTokenDataResourceDocument.class)
                            )
                    }
            ),
            @ApiResponse(
                    responseCode = "400",
                    description = "The supplied attributes could not be validated (wrong key type, wrong key length, or missing attribute).",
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
                    responseCode = "401",
                    description = "Invalid or missing authentication.",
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
                    responseCode = "403",
                    description = "Access to the requested service is forbidden. Authentication will not help.",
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
    public Response registerDeviceToken(
            @Parameter(description = "A request to register a new device token (public key, optionally label and serial).")
            @NotNull @Valid RequestDocument<DeviceRegistrationRequest> requestDocument
    ) {

        // Extracts the attributes object from the JSON:API request document; everything below
        // reads label, serial and public key from it without further null checks on the object
        // itself.
        DeviceRegistrationRequest attributes = RequestDocumentAttributesMissingException.checkAttributesPresent(requestDocument);

        // Label and serial are optional in the request, so Optional.ofNullable turns an absent
        // value into an empty Optional instead of passing null on; the user name and the public
        // JWK are mandatory builder arguments.
        RegisterDeviceTokenRequest registerDeviceTokenParams = RegisterDeviceTokenRequest
                .builder(authenticatedUser(), attributes.getPublicJwk())
                .deviceLabel(Optional.ofNullable(attributes.getLabel()))
                .deviceSerial(Optional.ofNullable(attributes.getSerial()))
                .build();

        // Validation runs on the fully built request before anything is stored, so an invalid key
        // or attribute leaves the user's tokens untouched and nothing is logged.
        ValidationResult validationResult = registerDeviceTokenParams.validate();
        if (!validationResult.isValid()) {

            // Early return: the validation errors are mapped with the JSON:API attribute mapper,
            // which relates each error to the offending request attribute, and the service is
            // never called.
            return errorMapper
                    .withJsonApiAttributesMapper()
                    .mapToResponse(validationResult.getErrors());
        }

        // Only reached for a valid request; the returned info carries the id and expiry used both
        // for the log line and for the response.
        DeviceTokenInfo deviceToken = deviceTokenSelfManagementService.get().registerDeviceToken(registerDeviceTokenParams);

        // The two %s placeholders are filled in order with the new token's id and its validTo
        // value, for example id abc and a validity end yield a line naming both; the ${authentee}
        // placeholder is passed through unchanged to the logger.
        helpdeskLogger.log(
                "User ${authentee} registered device token with id \"%s\" valid until %s.",
                deviceToken.getId(),
                deviceToken.getValidTo()
        );

        // Responds 200 with a single-resource document built from the same mapping used by the
        // list operation, so a registered token looks exactly like one entry of the list.
        return Response.ok(toResourceObjectBuilder(deviceToken).document()).build();
    }

    /**
     * Deletes an existing device token for the authenticated user.
     *
     * @param deviceTokenId id of the device token to delete
     * @return an empty response if the token was deleted, a not found response otherwise
     */
    @Operation(
            tags = "Device Tokens",
            summary = "Remove token",
            description = "Remove device token.\n" +
                    "<p>\n" +
                    "Removes an existing device token given its id.\n" +
                    "</p>\n" +
                    "<div class=\"iam-resource-return\">Device token information (ID, expiry date):</div>"
    )
    @DELETE
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    @Path("/{deviceTokenId}/")
    @ApiResponses({
            // Documentation only; the body itself returns 204 on deletion and 404 when the service
            // reports nothing was deleted.
            @ApiResponse(
                    responseCode = "204",
                    description = "Device token successfully deleted."
            ),
            @ApiResponse(
                    responseCode = "401",
                    description = "Invalid or missing authentication.",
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
                    responseCode = "403",
                    description = "Access to the requested service is forbidden. Authentication will not help.",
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
                    responseCode = "404",
                    description = "The specified device token does not exist.",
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
    public Response deleteDeviceToken(
            @Parameter(
                    description = "The ID of the device token to be deleted."
            )
            @PathParam("deviceTokenId") String deviceTokenId
    ) {

        // The raw path segment is wrapped as a DeviceTokenId and paired with the current user's
        // UserId, so the service decides whether that id exists for this particular user; the
        // boolean result is the only outcome the handler looks at.
        boolean success = deviceTokenSelfManagementService
                .get()
                .deleteDeviceToken(UserId.userId(authenticatedUser()), new DeviceTokenId(deviceTokenId));

        // A true result means a token was removed; anything else, including an id belonging to no
        // token of this user, falls through to 404.
        if (success) {
            // Logs the id exactly as it appeared in the path, and only on success, so failed
            // delete attempts leave no helpdesk entry.
            helpdeskLogger.log("User ${authentee} deleted device token with id \"%s\".", deviceTokenId);
            return Response.noContent().build();
        }

        // Returns 404 with no body; no error document is built here even though the operation
        // advertises JSON:API error content.
        return Response.status(Status.NOT_FOUND).build();
    }

    /**
     * Shared by listing and registration so both expose identical attributes and the same resource
     * id; callers either build() a resource object or turn the builder into a document.
     */
    private ResourceObject.Builder<MyDeviceTokenData> toResourceObjectBuilder(DeviceTokenInfo deviceToken) {
        // Orika maps the domain info onto the transfer attributes by its configured mapping; the
        // token id is passed to the builder separately and becomes the JSON:API resource id.
        MyDeviceTokenData attributes = mapper.map(deviceToken, MyDeviceTokenData.class);
        return ResourceObject
                .builder(deviceToken.getId(), attributes);
    }

    /**
     * Every handler identifies the user by the principal's name; registration and listing pass the
     * plain string, while deletion wraps it in a UserId first.
     */
    private String authenticatedUser() {
        // Calls get() on each invocation, so the principal is fetched fresh whenever a handler
        // needs the user name rather than being cached in this resource.
        return principalProvider.get().getName();
    }
}
