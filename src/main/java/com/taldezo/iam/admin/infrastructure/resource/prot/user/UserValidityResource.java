/*
 * Reads and replaces a user's whole validity period. GET loads the UserValidity for the resolved
 * user, maps it to UserValidityData and returns it as a JSON:API resource document with a self
 * link. PATCH takes a JSON:API request document with 'from' and 'until', validates the pair and
 * stores it. It then reloads the stored validity to log it and return it in the same document
 * shape. Only PATCH requires the user to be editable, and it answers an invalid period with a
 * mapped error response before anything is written.
 */
package com.taldezo.iam.admin.infrastructure.resource.prot.user;

import ch.ergon.restal.jsonapi.document.data.ResourceDocument;
import ch.ergon.restal.jsonapi.document.data.ResourceObject;
import ch.ergon.restal.jsonapi.document.request.RequestDocument;

import com.taldezo.iam.admin.application.service.user.UserValidityService;
import com.taldezo.iam.admin.domain.model.user.UserSpecificSettings;
import com.taldezo.iam.admin.infrastructure.generated.transfer.response.user.UserValidityDataResourceDocument;
import com.taldezo.iam.admin.infrastructure.mapper.prot.UserMapper;
import com.taldezo.iam.admin.infrastructure.service.user.UserIdResolver;
import com.taldezo.iam.admin.infrastructure.transfer.request.user.UserValidityPeriodRequest;
import com.taldezo.iam.admin.infrastructure.transfer.response.user.UserValidityData;
import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.base.api.infrastructure.uri.ExternalUriInfo;
import com.taldezo.iam.base.infrastructure.mapper.ValidationToErrorMapper;
import com.taldezo.iam.common.api.domain.model.user.validity.UserValidity;
import com.taldezo.iam.common.application.exception.RequestDocumentAttributesMissingException;
import com.taldezo.iam.common.infrastructure.resource.Resources;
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
import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PATCH;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

/**
 * REST resource for validity of a user.
 */
@Path("/users/{userId}/validity")
public class UserValidityResource { // NOSONAR

  private final Provider<UserValidityService> validityService;
  /**
   * Created with new in the constructor rather than injected, and shared by both handlers to turn
   * a UserValidity into the response attributes.
   */
  private final UserMapper mapper;
  private final Provider<UserSpecificSettings> settings;
  /**
   * Source of the external URI information used for the self links built in both handlers.
   */
  private final Provider<ExternalUriInfo> uriInfo;
  private final HelpdeskLogger helpdeskLogger;
  /**
   * Turns a failed ValidationResult into an HTTP error response in PATCH.
   */
  private final ValidationToErrorMapper errorMapper;
  private final Provider<UserIdResolver> userIdResolver;

  /**
   * Creates a new REST resource with the given dependencies.
   */
  @Inject
  public UserValidityResource(Provider<UserValidityService> userValidityServiceProvider,
      Provider<UserSpecificSettings> settings, Provider<ExternalUriInfo> uriInfo,
      HelpdeskLogger logger, ValidationToErrorMapper errorMapper,
      Provider<UserIdResolver> userIdResolver) {
    this.settings = settings;
    this.uriInfo = uriInfo;
    this.errorMapper = errorMapper;
    this.userIdResolver = userIdResolver;
    // The mapper is the only dependency not taken from the constructor arguments.
    this.mapper = new UserMapper();
    this.validityService = userValidityServiceProvider;
    this.helpdeskLogger = logger;
  }

  /**
   * Retrieves information about the validity of a user account.
   *
   * @return information about the validity of the user's account
   */
  @Operation(summary = "Check account validity", description =
      "Retrieves information about the validity of a user account.\n"
          + "<div class=\"iam-resource-return\">Information about the validity of the user's account.</div>",
      tags = {"User Validity"})
  @ApiResponses(value = {
      @ApiResponse(responseCode = "200",
          description = "The response contains a representation of the user's validity.",
          content = {@Content(mediaType = "application/vnd.api+json",
              schema = @Schema(implementation = UserValidityDataResourceDocument.class)),
              @Content(mediaType = "application/json",
                  schema = @Schema(implementation = UserValidityDataResourceDocument.class))}),
      @ApiResponse(responseCode = "404", description = "The user does not exist.",
          content = {@Content(mediaType = "application/vnd.api+json",
              schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
              @Content(mediaType = "application/json",
                  schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))})})
  @GET
  @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
  public Response retrieve(
      @PathParam("userId") @Parameter(schema = @Schema(type = "string")) String userIdParam) {
    // GET does not call failIfUserNotEditable, so reading validity is allowed for users that PATCH
    // would reject.
    var userId = userIdResolver.get().resolve(userIdParam);
    UserValidity userValidity = getUserValidityService().getUserValidity(userId.getValue());
    var data = mapper.mapUserValidity(userValidity);
    // The self link is built from this class and the UserId via Resources.uri and uriInfo. The
    // same construction is repeated in updateValidityPeriod, so both responses carry the same
    // link.
    ResourceDocument<UserValidityData> document = ResourceObject.builder(userId.getValue(), data)
        .linkSelf(
            Resources.uri(uriInfo.get(), UserValidityResource.class).build(userId)).document();
    return Response.ok(document).build();
  }

  @Operation(summary = "Update validity period", description =
      "Updates the validity period of this user.\n"
          + "<div class=\"iam-resource-return\">Information about the validity of the user's account.</div>",
      tags = {"User Validity"}, extensions = {
      @Extension(properties = @ExtensionProperty(name = "x-internal", value = "true"))})
  @ApiResponses(value = {
      @ApiResponse(responseCode = "200",
          description = "The response contains the updated validity period.",
          content = {@Content(mediaType = "application/vnd.api+json",
              schema = @Schema(implementation = UserValidityDataResourceDocument.class)),
              @Content(mediaType = "application/json",
                  schema = @Schema(implementation = UserValidityDataResourceDocument.class))}),
      @ApiResponse(responseCode = "403", description = "The user is not editable.",
          content = {@Content(mediaType = "application/vnd.api+json",
              schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
              @Content(mediaType = "application/json",
                  schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))}),
      @ApiResponse(responseCode = "404", description = "The user does not exist.",
          content = {@Content(mediaType = "application/vnd.api+json",
              schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
              @Content(mediaType = "application/json",
                  schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))})})
  @PATCH
  @Consumes({"application/vnd.api+json", MediaType.APPLICATION_JSON})
  @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
  public Response updateValidityPeriod(
      @PathParam("userId") @Parameter(schema = @Schema(type = "string")) String userIdParam,
      @Parameter(description = "The jsonapi document containing the new validity period.") @NotNull @Valid
      RequestDocument<UserValidityPeriodRequest> document) {
    var userId = userIdResolver.get().resolve(userIdParam);
    // The editability check precedes unwrapping and validation of the body, so a non-editable user
    // is stopped before the request content is examined.
    settings.get().failIfUserNotEditable();

    // Unwraps the attributes of the request document through the exception class's static check,
    // so the code below works on a UserValidityPeriodRequest and never on the raw document.
    UserValidityPeriodRequest attributes = RequestDocumentAttributesMissingException.checkAttributesPresent(
        document);
    // Both dates are passed in one validate call, so the service sees the pair as a whole before
    // anything is stored.
    ValidationResult validation = getUserValidityService().validate(attributes.getFrom(),
        attributes.getUntil());
    // On failure the errors are mapped with the JSON:API attributes mapper and returned directly;
    // no period is set and no helpdesk entry is written.
    if (!validation.isValid()) {
      return errorMapper.withJsonApiAttributesMapper().mapToResponse(validation.getErrors());
    }
    // Reached only after validation passes; the dates go through exactly as sent.
    getUserValidityService().setNullableValidityPeriod(userId.getValue(), attributes.getFrom(),
        attributes.getUntil());

    // The validity is read back after writing rather than built from the request, so the log text
    // and the response show what the service stored. This line calls the provider directly, which
    // is equivalent to getUserValidityService().
    UserValidity userValidity = validityService.get().getUserValidity(userId.getValue());
    // The description is appended by concatenation after the fixed template text, so it becomes
    // part of the message the logger receives.
    helpdeskLogger.log(userId,
        "Administrator ${authentee} updated validity of user ${affectedUser}. " + userValidity.getDescription());

    // Uses the same document shape and self link as retrieve, so a client can handle GET and PATCH
    // responses alike.
    ResourceDocument<UserValidityData> responseDocument = ResourceObject.builder(userId.getValue(),
        mapper.mapUserValidity(userValidity))
        .linkSelf(
            Resources.uri(uriInfo.get(), UserValidityResource.class).build(userId)).document();
    // Returns 200 with the document, unlike the sibling resources that answer writes with 204.
    return Response.ok().entity(responseDocument).build();
  }

  /**
   * Shorthand for validityService.get(). Each call asks the provider again, so one successful
   * PATCH request queries it three times.
   */
  private UserValidityService getUserValidityService() {
    return validityService.get();
  }

}
