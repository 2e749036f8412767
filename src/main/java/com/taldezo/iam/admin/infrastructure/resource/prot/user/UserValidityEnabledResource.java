/*
 * Switches a user on or off: POST on the enable path enables the user and DELETE disables them,
 * and both answer 204 with no body. Each handler follows the same fixed order: it resolves the
 * path segment into a UserId, requires that the user is editable, calls the validity service with
 * the id value, and then writes a helpdesk log entry naming the affected user. Because the
 * editability check comes before the change, a check that throws stops the request before any
 * state is altered or logged. The service, settings and resolver are providers fetched per
 * request, while the logger is a plain injected instance.
 */
package com.taldezo.iam.admin.infrastructure.resource.prot.user;

import com.taldezo.iam.admin.application.service.user.UserValidityService;
import com.taldezo.iam.admin.domain.model.user.UserSpecificSettings;
import com.taldezo.iam.admin.infrastructure.service.user.UserIdResolver;
import com.taldezo.iam.log.api.helpdesk.HelpdeskLogger;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

/**
 * REST resource for enabling and disabling a user.
 */
@Path("/users/{userId}/validity/enable")
@Consumes(MediaType.APPLICATION_JSON)
@Produces({"application/vnd.api+json", "application/json;qs=0.9"})
public class UserValidityEnabledResource {

  private final Provider<UserValidityService> validityService;
  // Supplies the settings whose failIfUserNotEditable call guards both state changes.
  private final Provider<UserSpecificSettings> settings;
  // Held directly rather than through a provider, so the same logger instance is used on every
  // call of this object.
  private final HelpdeskLogger helpdeskLogger;
  private final Provider<UserIdResolver> userIdResolver;

  @Inject
  public UserValidityEnabledResource(Provider<UserValidityService> userValidityServiceProvider,
      Provider<UserSpecificSettings> settings, HelpdeskLogger logger,
      Provider<UserIdResolver> userIdResolver) {
    this.validityService = userValidityServiceProvider;
    this.settings = settings;
    this.helpdeskLogger = logger;
    this.userIdResolver = userIdResolver;
  }

  @Operation(summary = "Enable the user", description =
      "Enables the user.\n"
          + "<div class=\"iam-resource-return\">A Response containing a particular if the user could have been enabled.</div>",
      tags = {"Users"})
  @ApiResponses(value = {
      @ApiResponse(responseCode = "204", description = "The user has been enabled."),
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
  @POST
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
  public Response enable(
      @PathParam("userId") @Parameter(schema = @Schema(type = "string")) String userIdParam) {
    // The resolved UserId is used twice: its raw value goes to the validity service and the whole
    // object goes to the helpdesk logger.
    var userId = userIdResolver.get().resolve(userIdParam);
    // Must run before the service call; moving it later would let a non-editable user be enabled
    // before the check rejects the request.
    settings.get().failIfUserNotEditable();
    validityService.get().enable(userId.getValue());
    // The ${authentee} and ${affectedUser} markers are ordinary string text to Java and reach the
    // logger unexpanded. Logging happens only after enable returns, so a failing service call
    // leaves no entry.
    helpdeskLogger.log(userId, "Administrator ${authentee} enabled user ${affectedUser}.");
    return Response.noContent().build();
  }

  @Operation(summary = "Disable the user", description =
      "Disables the user.\n"
          + "<div class=\"iam-resource-return\">A Response containing a particular status if the user could have been disabled.</div>",
      tags = {"Users"})
  @ApiResponses(value = {
      @ApiResponse(responseCode = "204", description = "The user has been disabled."),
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
  @DELETE
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
  public Response disable(
      @PathParam("userId") @Parameter(schema = @Schema(type = "string")) String userIdParam) {
    // Follows the same resolve, check, change and log sequence as enable, differing only in the
    // service method and the log text.
    var userId = userIdResolver.get().resolve(userIdParam);
    settings.get().failIfUserNotEditable();
    validityService.get().disable(userId.getValue());
    helpdeskLogger.log(userId, "Administrator ${authentee} disabled user ${affectedUser}.");
    // Like enable, answers 204 with an empty body rather than returning the new state.
    return Response.noContent().build();
  }

}
